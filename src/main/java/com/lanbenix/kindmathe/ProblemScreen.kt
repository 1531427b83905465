/*
 * Runs a column-addition exercise screen: it makes a random sum and lays out the two addends, a
 * rule line and tappable answer slots, with carry slots above when carrying is allowed, plus a 3×4
 * keypad that fills the selected slot. generateNewProblem derives the expected answer digits, the
 * expected carries and the mapping between carry slots and answer columns. createProblemUI builds
 * actors from that state and names each slot so updateAnswerDisplay and applySelectionHighlight
 * can find it again by name. Keypad presses write into answerPositions or carryPositions depending
 * on selectingCarry, and moveCursorLeft then steps the cursor right to left, visiting a column's
 * carry slot before the column beneath it. CHECK compares the entered digits with the sum and
 * shows a popup; after two seconds the popup replaces the problem and rebuilds the layout.
 */
package com.lanbenix.kindmathe

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.ScreenViewport
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Screen lifecycle hooks from ScreenTemplate drive it: Initialize once, Render every frame, Resize
 * on window changes, Destroy at the end.
 */
class ProblemScreen : ScreenTemplate() {
    private lateinit var stage: Stage
    private lateinit var rootTable: Table
    private lateinit var skin: Skin
    /**
     * Height of a "0" in font-big at scale 1, measured once in Initialize.
     */
    private var textHeight: Float = 0f
    private lateinit var glyphLayout: GlyphLayout
    private lateinit var font: BitmapFont
    private lateinit var shapeRenderer: ShapeRenderer
    private var animationTime: Float = 0f
    /**
     * Width of one digit column, shared by every row so digits, carries and answer slots line up.
     * It is the scaled width of "0" plus 6 px of slack.
     */
    private var digitColumnWidth: Float = 0f
    /**
     * Scale applied to every digit and operator label; it also feeds digitColumnWidth.
     */
    private val digitFontScale = 2.5f
    private lateinit var lineDrawable: TextureRegionDrawable
    /**
     * Textures created here are kept so Destroy can release them; the drawables only wrap them.
     */
    private var lineTexture: Texture? = null
    private var popupTexture: Texture? = null
    private var dimTexture: Texture? = null
    private lateinit var backButtonDrawable: TextureRegionDrawable
    private var backButtonTexture: Texture? = null
    private lateinit var checkmarkDrawable: TextureRegionDrawable
    private var checkmarkTexture: Texture? = null
    /**
     * Holds the three 1×1 keypad state textures (up, down, over) for disposal in Destroy.
     */
    private val buttonTextures = mutableListOf<Texture>()
    /**
     * The sum is fixed when the problem is built, so checkAnswer and the expected-digit arrays all
     * compare against the same value.
     */
    private data class Problem(val num1: Int, val num2: Int) {
        val answer: Int = num1 + num2
    }
    
    /**
     * Parallel arrays: columns[k] is the answer column a carry sits above, and values[k] is the
     * carry digit expected there. Both are sorted by column.
     */
    private data class CarrySlotData(val columns: IntArray, val values: Array<String>)
    
    private lateinit var popupDrawable: TextureRegionDrawable
    private lateinit var dimDrawable: TextureRegionDrawable
    /**
     * One entry per answer column, left to right; an empty string means not yet filled and is
     * shown as "_".
     */
    private lateinit var answerPositions: Array<String>
    /**
     * One entry per carry slot, indexed like carrySlotColumns, not by column.
     */
    private lateinit var carryPositions: Array<String>
    /**
     * Its meaning depends on selectingCarry: an answer column index when false, a carry slot index
     * when true.
     */
    private var selectedPosition: Int = 0
    private var selectingCarry: Boolean = false
    private var selectionPulseTime: Float = 0f
    private val highlightBaseColor = Color.WHITE
    private val correctDigitColor = Color(0.2f, 1f, 0.2f, 1f)
    private val incorrectDigitColor = Color(1f, 0.85f, 0.2f, 1f)
    private var selectionPulseAlpha: Float = 0.5f
    /**
     * Scratch colour reused for every highlighted label, so the per-frame highlight does not
     * allocate.
     */
    private val tempColor = Color()
    
    // Game state
    private var digits: Int = 2
    private var allowCarry: Boolean = true
    private var currentProblem: Problem = Problem(0, 0)
    private var userAnswer: String = ""
    /**
     * The sum as single-character strings, left-padded with "0" to the answer column count; for
     * example, 3 + 4 with two columns gives ["0", "7"].
     */
    private var expectedAnswerDigits: Array<String> = emptyArray()
    private var colorDigitsEnabled: Boolean = false
    /**
     * Answer columns that get a carry slot, ascending.
     */
    private var carrySlotColumns: IntArray = IntArray(0)
    /**
     * Inverse of carrySlotColumns: answer column to carry slot index. moveCursorLeft uses it to
     * detour into a carry slot, and createCarryRow uses it to place slots.
     */
    private var carryColumnToSlotIndex: Map<Int, Int> = emptyMap()
    private var expectedCarryValues: Array<String> = emptyArray()
    
    override fun Initialize(settings: Preferences, opts:Map<String, Any>?) {
        // Initialize stage with viewport
        stage = Stage(ScreenViewport())
        // Routes touches to the stage so the keypad, the slots and the back button receive clicks.
        Gdx.input.setInputProcessor(stage)

        // Load skin
        skin = Skin(Gdx.files.internal("ui/glassy2/glassy-ui.json"))
        font = skin.getFont("font-big")
        glyphLayout = GlyphLayout()
        shapeRenderer = ShapeRenderer()
        glyphLayout.setText(font, "0")
        textHeight = glyphLayout.height
        // Example: if "0" measures 20 px wide, each column is 20 × 2.5 + 6 = 56 px.
        digitColumnWidth = glyphLayout.width * digitFontScale + 6f

        val buttonStyle = TextButton.TextButtonStyle()

        // Create button style
        val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)

        // up state
        pixmap.setColor(0.1f, 0.1f, 0.3f, 1f)
        pixmap.fill()
        // One 1×1 pixmap is refilled for each state; each Texture is built from the pixmap as it
        // stands when created, so the three states get distinct colours before the pixmap is
        // disposed.
        buttonStyle.up = TextureRegionDrawable(Texture(pixmap).also { buttonTextures.add(it) })

        // down state
        pixmap.setColor(0.2f, 0.2f, 0.5f, 1f)
        pixmap.fill()
        buttonStyle.down = TextureRegionDrawable(Texture(pixmap).also { buttonTextures.add(it) })

        // over state
        pixmap.setColor(0.15f, 0.15f, 0.4f, 1f)
        pixmap.fill()
        buttonStyle.over = TextureRegionDrawable(Texture(pixmap).also { buttonTextures.add(it) })
        pixmap.dispose()

        // Set text style
        buttonStyle.font = skin.getFont("font-big")
        buttonStyle.fontColor = Color.WHITE

        // Set minimum size 
        buttonStyle.up.minWidth = 100f
        // The minimum size is set on the up drawable object itself, which the icon style below
        // reuses, so the CHECK button gets the same minimum.
        buttonStyle.up.minHeight = 80f

        skin.add("simple-button", buttonStyle)

        val iconStyle = Button.ButtonStyle()
        iconStyle.up = buttonStyle.up
        iconStyle.down = buttonStyle.down
        iconStyle.over = buttonStyle.over
        skin.add("simple-icon-button", iconStyle)

        // Create solid white drawable for the line
        val linePixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888).apply {
            setColor(Color.WHITE)
            fill()
        }
        val lineTex = Texture(linePixmap)
        lineTexture = lineTex
        lineDrawable = TextureRegionDrawable(TextureRegion(lineTex))
        linePixmap.dispose()

        // Create light gray drawable for popup
        val bgPixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888).apply {
            setColor(0.75f, 0.75f, 0.75f, 1f)
            fill()
        }
        val popupTex = Texture(bgPixmap)
        popupTexture = popupTex
        popupDrawable = TextureRegionDrawable(TextureRegion(popupTex))
        bgPixmap.dispose()

        // Create dimming drawable
        val dimPixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888).apply {
            setColor(0f, 0f, 0f, 0.75f)
            fill()
        }
        val dimTex = Texture(dimPixmap)
        dimTexture = dimTex
        dimDrawable = TextureRegionDrawable(TextureRegion(dimTex))
        dimPixmap.dispose()

        // Create back button drawable (translucent square with white triangle)
        val backButtonPixmap = Pixmap(64, 64, Pixmap.Format.RGBA8888).apply {
            // Draw translucent background
            setColor(0.1f, 0.1f, 0.3f, 0.35f)
            fill()
            // Draw triangle arrow
            setColor(1f, 1f, 1f, 0.9f)
            // Pixmap y grows downward; the tip at (20,32) and the base from (40,16) to (40,48)
            // make a left-pointing arrow centred in the 64×64 square.
            fillTriangle(20, 32, 40, 48, 40, 16)
        }
        val backButtonTex = Texture(backButtonPixmap)
        backButtonTexture = backButtonTex
        backButtonDrawable = TextureRegionDrawable(TextureRegion(backButtonTex))
        backButtonPixmap.dispose()

        // Create checkmark drawable
        val checkmarkPixmap = Pixmap(64, 64, Pixmap.Format.RGBA8888).apply {
            setColor(0f, 0f, 0f, 0f)
            fill()
            setColor(Color.WHITE)
            // Draw checkmark
            for (i in 0..5) {
                // Each pass shifts both strokes down one pixel, so six passes give a
                // six-pixel-thick tick bending at (28,44).
                drawLine(16, 28+i, 28, 44+i)
                drawLine(28, 44+i, 48, 16+i)
            }
        }
        val checkmarkTex = Texture(checkmarkPixmap)
        checkmarkTexture = checkmarkTex
        checkmarkDrawable = TextureRegionDrawable(TextureRegion(checkmarkTex))
        checkmarkPixmap.dispose()

        // Get options with defaults
        digits = opts?.get("digits") as? Int ?: 2
        allowCarry = opts?.get("allowCarry") as? Boolean ?: true
        colorDigitsEnabled = opts?.get("colorDigits") as? Boolean ?: false

        // Generate first problem
        generateNewProblem()
        
        // Create root table
        rootTable = Table()
        rootTable.setFillParent(true)
        rootTable.pad(20f)
        stage.addActor(rootTable)
        
        // Add back button
        addBackButton()
        
        // Create problem UI
        createProblemUI()
    }
    
    /**
     * Resets all per-problem state together: the operands, the empty answer and carry entries, the
     * expected digits and carries, and the column-to-slot map. The cursor starts on the rightmost
     * answer column.
     */
    private fun generateNewProblem() {
        if (allowCarry) {
            // With digits = 2, maxValue is 100, and each operand is drawn from 1..99, so an
            // operand can have fewer digits than the layout allows.
            val maxValue = 10.0.pow(digits.toDouble()).toInt()
            val num1 = Random.nextInt(1, maxValue)
            val num2 = Random.nextInt(1, maxValue)
            currentProblem = Problem(num1, num2)
        } else {
            currentProblem = generateProblemWithoutCarry()
        }
        userAnswer = ""
        // The column count depends on the new sum, so it is computed only after currentProblem is
        // replaced.
        val answerColumns = getAnswerColumnCount()
        answerPositions = Array(answerColumns) { "" }
        expectedAnswerDigits = calculateExpectedAnswerDigits(answerColumns)
        val carryData = if (allowCarry) {
            calculateCarrySlots(answerColumns)
        } else {
            CarrySlotData(IntArray(0), emptyArray())
        }
        carrySlotColumns = carryData.columns
        expectedCarryValues = carryData.values
        // Example: columns [0, 2] become {0→0, 2→1}.
        carryColumnToSlotIndex = carrySlotColumns.withIndex()
            .associate { (slotIndex, column) -> column to slotIndex }
        carryPositions = Array(carrySlotColumns.size) { "" }
        // Entry starts at the ones column, as in written column addition.
        selectedPosition = answerPositions.lastIndex
        selectingCarry = false
    }
    
    private fun createProblemUI() {
        // Clearing lets Resize and showFeedback call this again; the back button and any feedback
        // overlay are separate stage actors and survive.
        rootTable.clear()
        
        // Create a table for the math layout
        val tableContainer = Table()
        tableContainer.center()
        
        val answerColumns = getAnswerColumnCount()
        val answerWidth = digitColumnWidth * answerColumns

        // Each row is two cells: a fixed operator column and a block of answer-width digits. Rows
        // without an operator add an empty first cell to keep the grid aligned.
        if (shouldShowCarryRow()) {
            tableContainer.add().width(digitColumnWidth).padBottom(4f)
            tableContainer.add(createCarryRow(answerColumns)).width(answerWidth).padBottom(4f).row()
        }

        // Add the first number row
        tableContainer.add(Label("", skin, "big").apply { setFontScale(digitFontScale) })
            .width(digitColumnWidth).right().padBottom(6f)
        tableContainer.add(createDigitRow(currentProblem.num1, answerColumns)).width(answerWidth).padBottom(6f).row()
        
        // Add plus sign
        tableContainer.add(Label("+", skin, "big").apply { setFontScale(digitFontScale) })
            .width(digitColumnWidth).right().padBottom(6f)
        
        tableContainer.add(createDigitRow(currentProblem.num2, answerColumns)).width(answerWidth).padBottom(6f).row()
        
        // Add horizontal line
        val line = Image(lineDrawable)
        tableContainer.add().width(digitColumnWidth)  // Empty cell for alignment
        tableContainer.add(line).width(answerWidth).height(6f).padBottom(12f).row()
        
        // Add answer positions
        val answerTable = Table()
        answerTable.add(createAnswerPositionsRow(answerColumns))
        
        // Add answer row with empty cell for alignment
        tableContainer.add().width(digitColumnWidth)  // Empty cell for alignment
        tableContainer.add(answerTable).row()
        
        // Create number buttons
        val buttonTable = Table()
        createNumberButtons(buttonTable)
        
        // Layout based on orientation
        val layoutTable = Table()
        // Orientation is read from the current window size, so Resize rebuilds the layout to
        // switch it.
        if (isLandscapeMode()) {
            // Two-column layout for landscape mode
            val problemColumn = Table()
            problemColumn.add(tableContainer).padRight(20f)
            
            val buttonColumn = Table()
            buttonColumn.add(buttonTable)
            
            // Add columns to layout
            layoutTable.add(problemColumn).expand().fill()
            layoutTable.add(buttonColumn).expand().fill().padLeft(20f)
        } else {
            // Vertical layout for portrait mode
            layoutTable.add(tableContainer).padBottom(20f).row()
            layoutTable.add(buttonTable)
        }
        
        // Add the layout to root table
        rootTable.add(layoutTable).expand().fill().pad(10f)
        // Reapplies the stored entries and colours to the freshly built slot labels, so digits
        // entered before a rebuild reappear.
        updateAnswerDisplay()
    }
    
    /**
     * One extra leftmost column holds a carry out of the top place; for example, 58 + 67 = 125
     * with digits = 2 gives 3 columns.
     */
    private fun getAnswerColumnCount(): Int = digits + if (needsExtraAnswerColumn()) 1 else 0

    private fun shouldShowCarryRow(): Boolean {
        if (!allowCarry || digits < 2) return false
        // The carry row appears only when the current sum actually produces a carry slot.
        return carryPositions.isNotEmpty()
    }

    private fun needsExtraAnswerColumn(): Boolean {
        val maxForDigits = 10.0.pow(digits.toDouble()).toInt()
        // The sum needs an extra column exactly when it reaches 10^digits; for example, 99 + 1 =
        // 100 does with digits = 2.
        return currentProblem.answer >= maxForDigits
    }

    private fun calculateExpectedAnswerDigits(totalColumns: Int): Array<String> {
        val answerString = currentProblem.answer.toString().padStart(totalColumns, '0')
        return Array(totalColumns) { idx -> answerString[idx].toString() }
    }

    /**
     * Walks the places from ones upward, carrying as in long addition. Each carry into a place
     * inside the operand width gets a slot above that place's answer column. A carry out of the
     * highest place gets no slot because it appears as the extra answer digit.
     */
    private fun calculateCarrySlots(totalColumns: Int): CarrySlotData {
        if (!allowCarry || digits < 2) {
            return CarrySlotData(IntArray(0), emptyArray())
        }

        // Offset of the operands' first digit within the answer columns: 1 when an extra carry-out
        // column exists, otherwise 0.
        val startColumnForPlace = totalColumns - digits
        var carry = 0
        val carryPairs = mutableListOf<Pair<Int, String>>()

        var a = currentProblem.num1
        var b = currentProblem.num2

        for (place in 0 until digits) {
            // The carry is recomputed from this place's digits plus the incoming carry, so it
            // feeds the next place.
            carry = if (a % 10 + b % 10 + carry >= 10) 1 else 0

            if (carry > 0) {
                if (place < digits - 1) {
                    // Carry from place p lands on place p+1, whose answer column is digits-(p+1)-1
                    // plus the offset. Example: 47 + 38 with 2 columns: 7+8 = 15 at place 0 gives
                    // column 0; 4+3+1 = 8 gives none, so columns [0] with values ["1"].
                    val columnIndex = digits - place - 2 + startColumnForPlace
                    carryPairs.add(columnIndex to carry.toString())
                }
            }

            a /= 10
            b /= 10
        }

        // Places are visited right to left, so sorting puts the slots in left-to-right column
        // order, matching the carry row.
        carryPairs.sortBy { it.first }

        val columns = IntArray(carryPairs.size) { idx -> carryPairs[idx].first }
        val values = Array(carryPairs.size) { idx -> carryPairs[idx].second }
        return CarrySlotData(columns, values)
    }
    
    private fun addBackButton() {
        // Create back button style
        val style = ImageButton.ImageButtonStyle()
        style.imageUp = backButtonDrawable
        // tint returns a new drawable, so the up image keeps full opacity while the pressed image
        // is dimmed.
        style.imageDown = backButtonDrawable.tint(Color(1f, 1f, 1f, 0.7f))
        
        val backButton = ImageButton(style)
        backButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // Asks the host, through setScreen when it is set, to switch to the "menu" screen.
                setScreen?.invoke("menu", null)
            }
        })
        
        // Create a table for the button
        val buttonTable = Table()
        // The button sits in its own full-screen table on the stage, outside rootTable, so
        // rebuilding the problem UI leaves it in place.
        buttonTable.setFillParent(true)
        buttonTable.top().left().pad(10f)
        buttonTable.add(backButton).size(80f)  // Make button 80x80 pixels
        
        stage.addActor(buttonTable)
    }
    
    private fun createDigitRow(value: Int, totalColumns: Int): Table {
        val row = Table()
        row.defaults().pad(2f)
        // Operands are right-aligned within the digits places: 7 with digits = 2 becomes " 7", and
        // the space shows as an empty cell.
        val valueString = value.toString().padStart(digits, ' ')
        val startColumnForPlace = totalColumns - digits
        for (column in 0 until totalColumns) {
            // Columns left of the operand's digits, such as an extra carry-out column, get
            // placeholderIndex < 0 and stay blank.
            val placeIndex = column - startColumnForPlace
            val text = if (placeIndex in 0 until digits) {
                val valueChar = valueString[placeIndex]
                if (valueChar == ' ') "" else valueChar.toString()
            } else {
                ""
            }
            val cell = Label(text, skin, "big").apply {
                setFontScale(digitFontScale)
                setAlignment(Align.center)
            }
            row.add(cell).width(digitColumnWidth)
        }
        return row
    }
    
    /**
     * Builds one cell per answer column and puts a tappable carry placeholder only where a slot
     * maps to that column, so carries sit directly above their columns.
     */
    private fun createCarryRow(totalColumns: Int): Table {
        val row = Table()
        row.defaults().pad(2f)

        if (carrySlotColumns.isEmpty()) {
            repeat(totalColumns) {
                row.add().width(digitColumnWidth)
            }
            return row
        }

        for (column in 0 until totalColumns) {
            val slotIndex = carryColumnToSlotIndex[column]
            if (slotIndex != null) {
                val placeholder = Label("_", skin, "default").apply {
                    setFontScale(1.5f)
                    setAlignment(Align.center)
                }
                // The name encodes the slot index; updateAnswerDisplay, applySelectionHighlight
                // and drawAnimation look labels up by this name.
                placeholder.name = "carry_pos_$slotIndex"
                placeholder.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        selectingCarry = true
                        // Here selectedPosition takes the slot index, not the column, matching
                        // selectingCarry = true.
                        selectedPosition = slotIndex
                        updateAnswerDisplay()
                    }
                })
                row.add(placeholder).width(digitColumnWidth)
            } else {
                row.add().width(digitColumnWidth)
            }
        }

        return row
    }
    
    /**
     * Index i is the place value (0 = ones); digit pairs are drawn per place with a sum of at most
     * 9, so no place carries and the sum never needs an extra column.
     */
    private fun generateProblemWithoutCarry(): Problem {
        val num1 = IntArray(digits)
        val num2 = IntArray(digits)
        
        // Generate one digit at a time, ensuring no carry
        for (i in 0 until digits) {
            // The highest place is the last index because the arrays run from ones upward.
            val isLeftmost = i == digits - 1
            val (d1, d2) = generateDigitPairWithoutCarry(isLeftmost)
            
            num1[i] = d1
            num2[i] = d2
        }
        
        // Convert arrays to integers, most significant digit first
        var value1 = 0
        var value2 = 0
        // Reassembles from the highest place down; for example, place digits [3, 2] (ones 3, tens
        // 2) give 23.
        for (i in digits - 1 downTo 0) {
            value1 = value1 * 10 + num1[i]
            value2 = value2 * 10 + num2[i]
        }
        return Problem(value1, value2)
    }
    
    /**
     * Lists every allowed pair and picks one uniformly: 55 pairs when zero is allowed, 36 when
     * both digits must be 1..9. Forbidding zero in the top place keeps both operands at full
     * width.
     */
    private fun generateDigitPairWithoutCarry(isLeftmost: Boolean): Pair<Int, Int> {
        val validPairs = mutableListOf<Pair<Int, Int>>()
        
        // For leftmost digit, ensure neither digit is zero
        val start = if (isLeftmost) 1 else 0
        
        // Generate all possible valid digit pairs
        for (d1 in start..9) {
            for (d2 in start..9) {
                if (d1 + d2 <= 9) {
                    validPairs.add(Pair(d1, d2))
                }
            }
        }
        
        return validPairs[Random.nextInt(validPairs.size)]
    }
    
    private fun createAnswerPositionsRow(totalColumns: Int): Table {
        val row = Table()
        row.center()  // Center the row
        row.defaults().pad(6f)

        for (i in 0 until totalColumns) {
            val placeholder = Label("_", skin, "big").apply {
                setFontScale(digitFontScale)
                setAlignment(Align.center)
            }
            // Answer slot names use the column index, matching answerPositions and
            // expectedAnswerDigits.
            placeholder.name = "answer_pos_$i"
            placeholder.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    selectedPosition = i
                    selectingCarry = false
                    // Restarts the cyan box's size oscillation so it begins from its middle size
                    // on the new target.
                    animationTime = 0f
                    updateAnswerDisplay()
                }
            })
            row.add(placeholder).width(digitColumnWidth)
        }

        return row
    }
    
    /**
     * Writes every entry into its label, stores each label's base colour, then reapplies the pulse
     * highlight on top. Labels not found by name, such as before a layout exists, are skipped.
     */
    private fun updateAnswerDisplay() {
        for (i in answerPositions.indices) {
            val label = rootTable.findActor<Label>("answer_pos_$i")
            if (label != null) {
                label.setText(if (answerPositions[i].isEmpty()) "_" else answerPositions[i])
                setLabelBaseColor(label, determineAnswerBaseColor(i))
            }
        }
        for (i in carryPositions.indices) {
            val label = rootTable.findActor<Label>("carry_pos_$i")
            if (label != null) {
                label.setText(if (carryPositions[i].isEmpty()) "_" else carryPositions[i])
                setLabelBaseColor(label, determineCarryBaseColor(i))
            }
        }
        applySelectionHighlight(selectionPulseAlpha)
    }

    /**
     * With colouring on, a filled slot is green when it matches the expected digit and amber
     * otherwise; empty slots and the colouring-off case stay white. Example: answer 85 with "8" in
     * column 0 shows green.
     */
    private fun determineAnswerBaseColor(index: Int): Color {
        if (!colorDigitsEnabled) return Color.WHITE
        val value = answerPositions.getOrNull(index).orEmpty()
        if (value.isEmpty()) return Color.WHITE
        val expected = expectedAnswerDigits.getOrNull(index)
        return if (expected != null && value == expected) {
            correctDigitColor
        } else {
            incorrectDigitColor
        }
    }

    /**
     * Same rule for carries, compared against expectedCarryValues by slot index.
     */
    private fun determineCarryBaseColor(index: Int): Color {
        if (!colorDigitsEnabled) return Color.WHITE
        val value = carryPositions.getOrNull(index).orEmpty()
        if (value.isEmpty()) return Color.WHITE
        val expected = expectedCarryValues.getOrNull(index)
        return if (expected != null && value == expected) {
            correctDigitColor
        } else {
            incorrectDigitColor
        }
    }

    private fun setLabelBaseColor(label: Label, color: Color) {
        // The base colour is kept in userObject, reusing the stored Color when present, so the
        // per-frame highlight can blend from it without losing it. Labels that have never been
        // coloured fall back to white.
        val stored = (label.userObject as? Color)?.also { it.set(color) } ?: Color(color)
        label.userObject = stored
        label.color = color
    }

    private fun getLabelBaseColor(label: Label): Color {
        val stored = label.userObject as? Color
        return stored ?: Color.WHITE
    }

    /**
     * Blends the selected slot toward white by a fraction of the pulse alpha. The alpha range
     * 0.25..1 gives a blend of about 0.09..0.35, and every other slot resets to its base colour.
     */
    private fun applySelectionHighlight(alpha: Float) {
        val clamped = alpha.coerceIn(0.25f, 1f)

        for (i in answerPositions.indices) {
            val label = rootTable.findActor<Label>("answer_pos_$i") ?: continue
            val base = getLabelBaseColor(label)
            // Answer and carry slots share selectedPosition, so selectingCarry decides which of
            // the two sets holds the highlighted label.
            if (!selectingCarry && i == selectedPosition) {
                tempColor.set(base)
                tempColor.lerp(highlightBaseColor, clamped * 0.35f)
                label.color = tempColor
            } else {
                label.color = base
            }
        }

        for (i in carryPositions.indices) {
            val label = rootTable.findActor<Label>("carry_pos_$i") ?: continue
            val base = getLabelBaseColor(label)
            if (selectingCarry && selectedPosition == i) {
                tempColor.set(base)
                tempColor.lerp(highlightBaseColor, clamped * 0.35f)
                label.color = tempColor
            } else {
                label.color = base
            }
        }
    }
    
    private fun checkAnswer() {
        // Blank slots count as "0", so leaving a leading slot empty still checks correctly: "_7"
        // reads as "07", which is 7.
        val answerText = buildString {
            for (i in answerPositions.indices) {
                if (answerPositions[i].isNotEmpty()) {
                    append(answerPositions[i])
                } else {
                    append("0")
                }
            }
        }
        val answer = answerText.toIntOrNull() ?: 0
        if (answer == currentProblem.answer) {
            showFeedback("Great job! That's correct!", true)
        } else {
            showFeedback("Not quite! The correct answer is ${currentProblem.answer}", false)
        }
    }
    
    private fun isLandscapeMode(): Boolean {
        return Gdx.graphics.width > Gdx.graphics.height
    }

    private fun createNumberButtons(buttonTable: Table) {
        val isLandscape = isLandscapeMode()
        val width = Gdx.graphics.width.toFloat()
        val height = Gdx.graphics.height.toFloat()

        val padding = if (isLandscape) 18f else 14f
        // Landscape gives the keypad less than half the width beside the problem; portrait gives
        // it most of the width below it.
        val availableWidth = if (isLandscape) width * 0.45f else width * 0.8f
        val availableHeight = if (isLandscape) height * 0.65f else height * 0.45f

        // Three columns, four rows. Example: portrait 1000×1600 with padding 14 gives buttons
        // (800-28)/3 ≈ 257 px wide and (720-42)/4 = 169.5 px high.
        val buttonWidth = (availableWidth - (padding * 2)) / 3
        val buttonHeight = (availableHeight - (padding * 3)) / 4

        buttonTable.clear()
        buttonTable.defaults().pad(padding).width(buttonWidth).height(buttonHeight)

        var index = 0
        // Twelve entries fill a 3×4 grid: 1–9, then an empty cell, 0 and CHECK.
        val labels = listOf("1","2","3","4","5","6","7","8","9","","0","CHECK")

        labels.forEach { value ->
            index++

            when {
                value.isEmpty() -> {
                    buttonTable.add().width(buttonWidth).height(buttonHeight)
                }
                value == "CHECK" -> {
                    val checkButton = Button(skin, "simple-icon-button")
                    checkButton.add(Image(checkmarkDrawable)).expand().center()
                    checkButton.addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent?, x: Float, y: Float) {
                            checkAnswer()
                        }
                    })
                    buttonTable.add(checkButton)
                }
                else -> {
                    val button = TextButton(value, skin, "simple-button")
                    button.label.setFontScale(1.5f)
                    button.addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent?, x: Float, y: Float) {
                            if (selectingCarry) {
                                // The bounds checks skip a press when the cursor index does not
                                // fit the array it would write to.
                                if (selectedPosition < carryPositions.size) {
                                    carryPositions[selectedPosition] = value
                                    updateAnswerDisplay()
                                    // The cursor advances after each entry, so digits are typed
                                    // right to left.
                                    moveCursorLeft()
                                }
                            } else {
                                if (selectedPosition < answerPositions.size) {
                                    answerPositions[selectedPosition] = value
                                    updateAnswerDisplay()
                                    moveCursorLeft()
                                }
                            }
                        }
                    })
                    buttonTable.add(button)
                }
            }
            if (index % 3 == 0) {
                buttonTable.row()
            }
        }
    }
    
    /**
     * After a carry entry, the cursor drops to the answer column under that carry. After an answer
     * entry, it moves one column left, and if that column has a carry slot it goes to the slot
     * first. Example: 47 + 38: ones, then the carry over tens, then tens.
     */
    private fun moveCursorLeft() {
        if (selectingCarry) {
            val column = carrySlotColumns.getOrNull(selectedPosition)
            selectingCarry = false
            // The fallback to the rightmost column applies only when the slot index has no mapped
            // column.
            selectedPosition = column ?: (if (answerPositions.isEmpty()) 0 else answerPositions.lastIndex)
            updateAnswerDisplay()
            return
        }

        if (answerPositions.isEmpty()) return

        // At the leftmost column the cursor stays put, so further presses overwrite that digit.
        if (selectedPosition <= 0) {
            selectedPosition = 0
            updateAnswerDisplay()
            return
        }

        selectedPosition -= 1
        val slotIndex = carryColumnToSlotIndex[selectedPosition]
        if (slotIndex != null && slotIndex < carryPositions.size) {
            selectingCarry = true
            selectedPosition = slotIndex
        }
        updateAnswerDisplay()
    }
    
    /**
     * Draws the cyan selection box with ShapeRenderer in stage coordinates; it is called after
     * stage.draw so the box lies on top of the labels.
     */
    private fun drawAnimation() {
        val actorName = if (selectingCarry) "carry_pos_$selectedPosition" else "answer_pos_$selectedPosition"
        val label = rootTable.findActor<Label>(actorName)

        if (label != null) {
            shapeRenderer.projectionMatrix = stage.camera.combined
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line)

            // Get the actual position and size of the label in stage coordinates
            val position = label.localToStageCoordinates(Vector2(0f, 0f))
            val x = position.x
            val y = position.y
            val width = label.width
            val height = label.height

            // The margin swings between 8 and 12 px, a cycle of about 0.63 s.
            val offset = 10f * (1f + 0.2f * sin(animationTime * 10f))
            shapeRenderer.setColor(0f, 1f, 1f, 1f)

            // Draw a single rectangle around the label
            shapeRenderer.rect(x - offset, y - offset, width + offset * 2, height + offset * 2)

            shapeRenderer.end()
        }
    }
    
    private fun showFeedback(message: String, isCorrect: Boolean) {
        // Create overlay with dimming and popup centering. It takes the touches, so the keypad and
        // the CHECK button under it stay idle while the popup shows.
        val overlay = Table().apply {
            setFillParent(true)
            touchable = Touchable.enabled
            center()
            setBackground(dimDrawable)
        }
        
        // Create popup content table
        val popupContent = Table().apply {
            // The popup colour signals the result, independent of the per-digit colours.
            val popupColor = if (isCorrect) Color(0.2f, 1f, 0.2f, 1f) else Color(1f, 0.9f, 0.2f, 1f)
            setBackground(popupDrawable.tint(popupColor))
        }
        
        val messageLabel = OutlinedLabel(message, skin.get("default", Label.LabelStyle::class.java)).apply {
            setFontScale(1.5f)
            setFillColor(Color.WHITE)
            setAlignment(Align.center)
            setWrap(true)
        }
        
        val width = Gdx.graphics.width * 0.8f
        popupContent.add(messageLabel)
            .width(width)
            .pad(20f)
        
        overlay.add(popupContent)
        stage.addActor(overlay)
        
        // Set a timer to automatically generate a new problem after 2 seconds
        overlay.addAction(Actions.sequence(
            Actions.delay(2f),
            Actions.run {
                overlay.remove()
                generateNewProblem()
                createProblemUI()
            }
        ))
    }
    
    // Outlined label implementation
    private class OutlinedLabel(text: String, style: Label.LabelStyle) : Label(text, style) {
        private val outlineOffsets = arrayOf(
            Vector2(-2f, 0f), Vector2(2f, 0f),  // Left and right
            Vector2(0f, -2f), Vector2(0f, 2f)   // Top and bottom
        )

        /**
         * Sets the actor colour, which draw restores as the fill after the black outline passes.
         */
        fun setFillColor(color: Color) {
            this.color = color
        }

        /**
         * Draws the text four times in black, offset 2 px left, right, down and up, then once in
         * the fill colour at the true position. The position and colour are restored so layout and
         * later frames see the original values.
         */
        override fun draw(batch: Batch, parentAlpha: Float) {
            // Runs layout first so every pass draws the same wrapped text.
            validate()
            val oldColor = Color(color)
            val oldX = x
            val oldY = y
            
            // Draw this label multiple times for the outline
            color = Color.BLACK
            for (offset in outlineOffsets) {
                setPosition(oldX + offset.x, oldY + offset.y)
                super.draw(batch, parentAlpha)
            }
            
            // Draw the main label
            setPosition(oldX, oldY)
            color = oldColor
            super.draw(batch, parentAlpha)
        }

    }
    
    override fun Render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        // Actions, including the feedback timer, advance before drawing.
        stage.act(Gdx.graphics.deltaTime)
        selectionPulseTime += Gdx.graphics.deltaTime
        // The pulse alpha stays within 0.25..1 (sin = -1 gives 0.25, sin = 1 gives 1) with a
        // period of about 1.57 s.
        selectionPulseAlpha = 0.25f + 0.75f * (0.5f + 0.5f * sin(selectionPulseTime * 4f))
        // Applied before stage.draw so this frame's label colours include the pulse.
        applySelectionHighlight(selectionPulseAlpha)
        stage.draw()

        animationTime += Gdx.graphics.deltaTime
        drawAnimation()
    }
    
    override fun Resize(width: Int, height: Int) {
        // Centring the camera keeps the screen viewport's stage coordinates matched to window
        // pixels.
        stage.viewport.update(width, height, true)
        // Button sizes and the landscape/portrait choice depend on the window size, so the whole
        // problem layout is rebuilt while the entered digits are kept.
        createProblemUI()
    }
    
    override fun Destroy() {
        stage.dispose()
        skin.dispose()
        // Textures made in Initialize are released here one by one alongside the stage, skin and
        // renderer.
        buttonTextures.forEach { it.dispose() }
        shapeRenderer.dispose()
        lineTexture?.dispose()
        popupTexture?.dispose()
        dimTexture?.dispose()
        backButtonTexture?.dispose()
        checkmarkTexture?.dispose()
    }
}
