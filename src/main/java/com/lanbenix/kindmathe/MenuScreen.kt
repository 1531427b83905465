/*
 * Builds and runs the main menu: a scene2d Stage with a title, three digit-count buttons and two
 * option checkboxes. Initialize must run first. It loads the two option flags from Preferences,
 * creates the skin and a custom button style, and then builds the layout. createMenuUI lays
 * everything out from the current window size, and Resize runs it again, so each rebuild throws
 * away the old widgets. Checkbox changes are written straight back to Preferences, and a button
 * click passes the digit count and both flags to setScreen under the name "problem".
 */
package com.lanbenix.kindmathe

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.ScreenViewport
import kotlin.math.max

class MenuScreen : ScreenTemplate() {
    private lateinit var stage: Stage
    private lateinit var preferences: Preferences
    private lateinit var skin: Skin
    private lateinit var rootTable: Table
    /**
     * Initialize replaces this with the stored value, whose fallback is false.
     */
    private var allowCarryEnabled: Boolean = true
    private var colorDigitsEnabled: Boolean = false
    /**
     * These textures are made for the button style; this class owns them and frees them in
     * Destroy.
     */
    private val buttonTextures = mutableListOf<Texture>()

    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) {
        stage = Stage(ScreenViewport())
        // Sends touch and mouse input to the stage so the buttons and checkboxes receive clicks.
        Gdx.input.inputProcessor = stage
        preferences = settings
        allowCarryEnabled = preferences.getBoolean("allowCarry", false)
        colorDigitsEnabled = preferences.getBoolean("colorDigits", false)
        skin = Skin(Gdx.files.internal("ui/glassy2/glassy-ui.json"))

        val buttonStyle = TextButton.TextButtonStyle()
        // One 1x1 pixmap is refilled with a new colour before each Texture is built from it, so
        // each texture keeps the colour set just before its construction; the pixmap is freed once
        // all three exist.
        val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)

        pixmap.setColor(0.1f, 0.1f, 0.3f, 1f)
        pixmap.fill()
        buttonStyle.up = TextureRegionDrawable(Texture(pixmap).also { buttonTextures.add(it) })

        pixmap.setColor(0.2f, 0.2f, 0.5f, 1f)
        pixmap.fill()
        buttonStyle.down = TextureRegionDrawable(Texture(pixmap).also { buttonTextures.add(it) })

        pixmap.setColor(0.15f, 0.15f, 0.4f, 1f)
        pixmap.fill()
        buttonStyle.over = TextureRegionDrawable(Texture(pixmap).also { buttonTextures.add(it) })
        pixmap.dispose()

        buttonStyle.font = skin.getFont("font-big")
        buttonStyle.fontColor = Color.WHITE

        // Only the up drawable gets this 150 by 80 minimum size.
        buttonStyle.up.minWidth = 150f
        buttonStyle.up.minHeight = 80f

        // Registers the style under the name that createMenuUI's buttons look up, so this must
        // happen before createMenuUI runs.
        skin.add("simple-button", buttonStyle)

        rootTable = Table()
        rootTable.setFillParent(true)
        rootTable.pad(20f)
        stage.addActor(rootTable)

        createMenuUI()
    }

    private fun createMenuUI() {
        // Removes the previous widgets so a rebuild after Resize does not stack a second menu
        // under the first; the checkboxes are recreated from the current flag fields, which keeps
        // their state.
        rootTable.clear()
        
        val titleLabel = Label("kindmathe", skin, "big")
        titleLabel.setFontScale(2.0f)
        titleLabel.setAlignment(Align.center)
        titleLabel.setWrap(true)
        
        val subtitleLabel = Label("Choose number of digits:", skin, "default")
        subtitleLabel.setFontScale(1.5f)
        subtitleLabel.setAlignment(Align.center)
        subtitleLabel.setWrap(true)
        
        // Calculate consistent button dimensions for all buttons
        val font = skin.getFont("font-big")
        val layout = GlyphLayout()
        val buttonTexts = arrayOf("1 Digit", "2 Digits", "3 Digits")
        var maxTextWidth = 0f
        var maxTextHeight = 0f
        
        // Measures each label in the button font so all three buttons share the size of the widest
        // and tallest text.
        for (text in buttonTexts) {
            layout.setText(font, text)
            maxTextWidth = max(maxTextWidth, layout.width)
            maxTextHeight = max(maxTextHeight, layout.height)
        }
        
        val screenWidth = Gdx.graphics.width.toFloat()
        val screenHeight = Gdx.graphics.height.toFloat()

        // Add padding to the width and height for consistent button size
        val buttonWidth = maxTextWidth + 120f
        val baseHeight = maxTextHeight + 30f
        val minHeightByScreen = screenHeight * 0.07f
        // For example, text 30 high on a 1000-pixel-high screen gives a base of 60 and a screen
        // minimum of 70, so the buttons are 70 high.
        val buttonHeight = max(baseHeight, minHeightByScreen)
        
        val oneDigitButton = TextButton("1 Digit", skin, "simple-button")
        val twoDigitButton = TextButton("2 Digits", skin, "simple-button")
        val threeDigitButton = TextButton("3 Digits", skin, "simple-button")

        val allowCarryCheckbox = CheckBox("Allow carry", skin)
        allowCarryCheckbox.setColor(Color.WHITE)
        allowCarryCheckbox.left()
        allowCarryCheckbox.imageCell.padRight(14f)
        allowCarryCheckbox.isChecked = allowCarryEnabled
        allowCarryCheckbox.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                // Later clicks read this field, and flush writes the change to storage at once so
                // it survives a restart.
                allowCarryEnabled = allowCarryCheckbox.isChecked
                preferences.putBoolean("allowCarry", allowCarryEnabled)
                preferences.flush()
            }
        })

        val colorDigitsCheckbox = CheckBox("Color digits", skin)
        colorDigitsCheckbox.setColor(Color.WHITE)
        colorDigitsCheckbox.left()
        colorDigitsCheckbox.imageCell.padRight(14f)
        colorDigitsCheckbox.isChecked = colorDigitsEnabled
        colorDigitsCheckbox.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                colorDigitsEnabled = colorDigitsCheckbox.isChecked
                preferences.putBoolean("colorDigits", colorDigitsEnabled)
                preferences.flush()
            }
        })

        oneDigitButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // The flags are read at click time, not build time, so the latest checkbox state
                // is sent; if setScreen is unset the click does nothing.
                setScreen?.invoke("problem", mapOf(
                    "digits" to 1,
                    "allowCarry" to allowCarryEnabled,
                    "colorDigits" to colorDigitsEnabled
                ))
            }
        })

        twoDigitButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                setScreen?.invoke("problem", mapOf(
                    "digits" to 2,
                    "allowCarry" to allowCarryEnabled,
                    "colorDigits" to colorDigitsEnabled
                ))
            }
        })

        threeDigitButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                setScreen?.invoke("problem", mapOf(
                    "digits" to 3,
                    "allowCarry" to allowCarryEnabled,
                    "colorDigits" to colorDigitsEnabled
                ))
            }
        })

        // Check if we're in landscape mode
        val isLandscape = isLandscapeMode()
        
        // Calculate available width for UI elements
        val maxUIWidth = 0.9f * screenWidth

        // Create a table for buttons that will be arranged vertically or horizontally
        val buttonTable = Table()
        
        // Portrait buttons fill 90% of the width unless the text needs more, so on an 800-wide
        // screen they are 720 wide. Landscape buttons take 28% each so three fit in a row, and
        // 1920 wide gives about 538.
        val portraitButtonWidth = max(buttonWidth, maxUIWidth)
        val landscapeButtonWidth = max(buttonWidth, screenWidth * 0.28f)
        
        if (isLandscape) {
            // Arrange in horizontal row for landscape
            buttonTable.defaults().width(landscapeButtonWidth).height(buttonHeight).pad(20f)
            buttonTable.add(oneDigitButton)
            buttonTable.add(twoDigitButton)
            buttonTable.add(threeDigitButton)
        } else {
            // Arrange vertically for portrait
            buttonTable.defaults().width(portraitButtonWidth).height(buttonHeight).pad(24f)
            buttonTable.add(oneDigitButton).row()
            buttonTable.add(twoDigitButton).row()
            buttonTable.add(threeDigitButton).row()
        }
        
        // Add elements to the root table
        rootTable.add(titleLabel).width(maxUIWidth).padBottom(30f).row()
        rootTable.add(subtitleLabel).width(maxUIWidth).padBottom(15f).row()

        // Create a table for checkboxes arranged vertically with extra left padding
        val checkboxTable = Table()
        checkboxTable.defaults().left().padTop(8f).padBottom(8f).padLeft(10f)
        checkboxTable.add(allowCarryCheckbox).left().padBottom(6f).row()
        checkboxTable.add(colorDigitsCheckbox).left()

        // Add buttons to root table
        rootTable.add(buttonTable).padBottom(20f).row()
        // Then add checkboxes (vertical) beneath the buttons, centered
        rootTable.add(checkboxTable).center()
    }

    override fun Render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        // act advances actions and input state by the frame time before draw renders the widgets.
        stage.act(Gdx.graphics.deltaTime)
        stage.draw()
    }

    override fun Resize(width: Int, height: Int) {
        // Updates the viewport to the new size with the camera centred, then rebuilds, because
        // createMenuUI reads sizes and orientation from the window.
        stage.viewport.update(width, height, true)
        createMenuUI()
    }

    private fun isLandscapeMode(): Boolean {
        // Square windows count as portrait.
        return Gdx.graphics.width > Gdx.graphics.height
    }

    /**
     * Frees the stage, the skin and the button-style textures.
     */
    override fun Destroy() {
        stage.dispose()
        skin.dispose()
        buttonTextures.forEach { it.dispose() }
    }
}
