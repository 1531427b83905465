/*
 * Runs the whole game end to end: each test starts a fresh headless app, waits for the menu, then
 * presses buttons, reads labels and checks the stored preferences. Reads and clicks run inside
 * onGdx, which posts a block to the libGDX thread and waits for its result, and waitFor repeats
 * such a block until it holds. Widgets are found by type and text, or by names such as
 * answer_pos_N and carry_pos_N. The tests therefore depend on the screens keeping those names and
 * the label rows around "+".
 */
package com.lanbenix.kindmathe

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessPreferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import java.nio.IntBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Runs KindMathe on libGDX's headless backend. Only GL is a mock; the headless backend has no
 * window size and drops the input processor, so the test gives it a size and keeps the processor.
 */
class KindMatheTest {
    /**
     * Passes every Graphics call to the backend's object except width and height, which come from
     * w and h; the 600 by 900 default matches the desktop window.
     */
    private class Window(base: Graphics) : Graphics by base {
        var w = 600
        var h = 900
        override fun getWidth() = w
        override fun getHeight() = h
    }

    /**
     * Passes all Input calls to the backend's object but keeps the processor itself, so stage()
     * can read back the Stage that a screen installs.
     */
    private class Keys(base: Input) : Input by base {
        private var processor: InputProcessor? = null
        override fun setInputProcessor(processor: InputProcessor?) { this.processor = processor }
        override fun getInputProcessor() = processor
    }

    /**
     * Kept as a field so the resize test can call game.resize directly on the libGDX thread.
     */
    private val game = KindMathe()
    private lateinit var app: HeadlessApplication
    private lateinit var window: Window
    /**
     * Wall time from creating the app until an input processor was set; the splash test reads it.
     */
    private var secondsToMenu = 0.0

    @BeforeEach
    fun start() {
        // Mockito returns 0 for unstubbed int calls, so shader and program creation are made to
        // return 1.
        val gl = mock(GL20::class.java)
        `when`(gl.glCreateShader(anyInt())).thenReturn(1)
        `when`(gl.glCreateProgram()).thenReturn(1)
        // The compile and link status queries write 1 into the buffer's first slot, so shader
        // setup on the headless backend sees success.
        doAnswer { (it.arguments[2] as IntBuffer).put(0, 1) }.`when`(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any())
        doAnswer { (it.arguments[2] as IntBuffer).put(0, 1) }.`when`(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any())
        // Set before the app is built, so code run in create already sees the mock.
        Gdx.gl = gl
        Gdx.gl20 = gl
        val started = System.nanoTime()
        app = HeadlessApplication(game)
        // Replaces the backend's Gdx.graphics and Gdx.input globals with the wrappers.
        window = Window(Gdx.graphics)
        Gdx.graphics = window
        Gdx.input = Keys(Gdx.input)
        // Clears the stored preferences so no setting from an earlier test carries over.
        onGdx { Gdx.app.getPreferences("kindmathe").apply { clear(); flush() } }
        // An input processor appearing marks the menu, so the time measured includes the splash.
        waitFor { Gdx.input.inputProcessor != null }
        secondsToMenu = (System.nanoTime() - started) / 1e9
    }

    @AfterEach
    fun stop() = app.exit()

    /**
     * An exception in block is rethrown by get wrapped in an ExecutionException; after 5 s get
     * throws a TimeoutException instead.
     */
    private fun <T> onGdx(block: () -> T): T {
        val result = CompletableFuture<T>()
        Gdx.app.postRunnable { runCatching(block).fold(result::complete, result::completeExceptionally) }
        return result.get(5, TimeUnit.SECONDS)
    }

    /**
     * Evaluates condition on the libGDX thread every 20 ms and fails with "timed out" once the
     * given seconds have passed.
     */
    private fun waitFor(seconds: Double = 5.0, condition: () -> Boolean) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (!onGdx(condition)) {
            assertTrue(System.nanoTime() < end, "timed out")
            Thread.sleep(20)
        }
    }

    /**
     * The cast throws if the current input processor is not a Stage.
     */
    private fun stage() = Gdx.input.inputProcessor as Stage

    /**
     * Lists actor and all its descendants depth first, each parent before its children.
     */
    private fun actors(actor: Actor = stage().root): List<Actor> =
        listOf(actor) + ((actor as? Group)?.children?.flatMap { actors(it) } ?: emptyList())

    private fun label(name: String): Label? = stage().root.findActor(name)

    private fun text(name: String) = onGdx { label(name)!!.text.toString() }

    /**
     * Any label whose text contains "!" counts as a popup message.
     */
    private fun popupTexts() = actors().filterIsInstance<Label>().map { "${it.text}" }.filter { "!" in it }

    private fun popupText() = popupTexts().firstOrNull()

    private fun popup() = onGdx(::popupText)

    /** A press and release at the actor's centre, through the stage as the backend hands it clicks. */
    private fun click(actor: Actor) {
        // Converts the centre from local to stage to screen coordinates, the form touchDown and
        // touchUp take, so the stage hit-tests it like a real tap with pointer 0 and button 0.
        val point = stage().stageToScreenCoordinates(actor.localToStageCoordinates(Vector2(actor.width / 2, actor.height / 2)))
        stage().touchDown(point.x.toInt(), point.y.toInt(), 0, 0)
        stage().touchUp(point.x.toInt(), point.y.toInt(), 0, 0)
    }

    /**
     * Clicks the first TextButton in tree order with that text; CheckBox extends TextButton, so
     * this also toggles the menu checkboxes.
     */
    private fun press(text: String) = onGdx { click(actors().filterIsInstance<TextButton>().first { "${it.text}" == text }) }

    /**
     * CHECK is taken as the first Button that is neither a TextButton, which also excludes
     * CheckBox, nor an ImageButton.
     */
    private fun check() = onGdx { click(actors().first { it is Button && it !is TextButton && it !is ImageButton }) }

    private fun openProblem(button: String) {
        press(button)
        // The screen switch is posted to a later frame, so the first answer slot appearing is the
        // sign that the problem screen is built.
        waitFor { label("answer_pos_0") != null }
    }

    private fun back() {
        // Clicks the first ImageButton, then waits for a CheckBox as the sign that the menu is
        // back.
        onGdx { click(actors().first { it is ImageButton }) }
        waitFor { actors().any { it is CheckBox } }
    }

    /** The two operands as the problem screen shows them, in the rows above and beside "+". */
    private fun operands() = onGdx {
        val plus = actors().first { it is Label && "${it.text}" == "+" }
        val rows = plus.parent.children
        val index = rows.indexOf(plus, true)
        // Each operand row is a Table with one Label per digit, so rows holding 4,7 and 3,5 give
        // 47 and 35.
        listOf(rows[index - 1], rows[index + 1]).map { row -> (row as Table).children.joinToString("") { (it as Label).text }.toInt() }
    }

    /**
     * Counts which of answer_pos_0 to answer_pos_4 exist.
     */
    private fun answerColumns() = onGdx { (0..4).count { label("answer_pos_$it") != null } }

    /**
     * Returns, for each carry_pos_0 to carry_pos_3 present, its cell index in its parent Table;
     * the tests compare these with answer column indexes.
     */
    private fun carryColumns() = onGdx {
        (0..3).mapNotNull { label("carry_pos_$it") }.map { slot -> (slot.parent as Table).cells.indexOfFirst { it.actor === slot } }
    }

    @Test
    fun `start shows the splash for 2 s, then the menu`() {
        // Measured in start, from app creation to the first input processor.
        assertTrue(secondsToMenu >= 2.0, "menu after $secondsToMenu s")
        onGdx {
            assertTrue(actors().any { it is Label && "${it.text}" == "kindmathe" })
            val buttons = actors().filterIsInstance<TextButton>().map { "${it.text}" }
            // The two checkboxes appear in this list because they are TextButtons.
            assertEquals(listOf("1 Digit", "2 Digits", "3 Digits", "Allow carry", "Color digits"), buttons)
        }
    }

    @Test
    fun `menu checkboxes are stored at once and shown ticked again after the back button`() {
        press("Allow carry")
        press("Color digits")
        // Reads the preferences file straight from the headless backend's .prefs/ folder, so this
        // passes only if the clicks were flushed to disk.
        val stored = HeadlessPreferences("kindmathe", ".prefs/")
        assertEquals(listOf(true, true), listOf(stored.getBoolean("allowCarry"), stored.getBoolean("colorDigits")))
        openProblem("1 Digit")
        back()
        onGdx { assertEquals(listOf(true, true), actors().filterIsInstance<CheckBox>().map { it.isChecked }) }
    }

    @Test
    fun `without carry each digit button opens a problem of full-length operands and no carrying column`() {
        // Eight problems for each of 1, 2 and 3 digits.
        for (digits in 1..3) repeat(8) {
            openProblem(if (digits == 1) "1 Digit" else "$digits Digits")
            val (a, b) = operands()
            // Full length means no leading zero: for 2 digits both operands lie in 10..99.
            assertEquals(listOf(digits, digits), listOf("$a".length, "$b".length))
            var x = a
            var y = b
            repeat(digits) {
                // Each column's digit sum is checked on its own, so 47 + 35 fails at 7 + 5 = 12.
                assertTrue(x % 10 + y % 10 <= 9, "$a + $b carries")
                x /= 10
                y /= 10
            }
            assertEquals(digits, answerColumns())
            assertEquals(emptyList<Int>(), carryColumns())
            back()
        }
    }

    @Test
    fun `with carry the answer gets an extra column on overflow and carry slots over the columns that receive one`() {
        press("Allow carry")
        for (digits in 1..3) repeat(12) {
            openProblem(if (digits == 1) "1 Digit" else "$digits Digits")
            val (a, b) = operands()
            // limit is 10^digits; for 2 digits "1" is padded to "100".
            val limit = "1".padEnd(digits + 1, '0').toInt()
            assertTrue(a in 1 until limit && b in 1 until limit)
            // For 2 digits, 58 + 67 = 125 >= 100, so the answer has 3 columns.
            val columns = digits + if (a + b >= limit) 1 else 0
            assertEquals(columns, answerColumns())
            var x = a
            var y = b
            var carry = 0
            // Walks the places upward from the ones and skips the top place, whose carry goes into
            // the extra column. A carry out of place p lands on answer column columns - 2 - p,
            // counting from the left. For 58 + 67, columns is 3 and 8 + 7 carries, so the expected
            // column is 1, the tens.
            val expected = (0 until digits - 1).mapNotNull { place ->
                carry = (x % 10 + y % 10 + carry) / 10
                x /= 10
                y /= 10
                if (carry == 1) columns - 2 - place else null
            }
            // Sorted because carryColumns orders slots by name, not by position.
            assertEquals(expected.sorted(), carryColumns(), "$a + $b")
            back()
        }
    }

    @Test
    fun `keypad fills the answer from the right, carry slot first, and CHECK judges it`() {
        press("Allow carry")
        openProblem("2 Digits")
        // Checking an empty answer already gives the wrong-answer popup with the sum.
        check()
        assertEquals("Not quite! The correct answer is ${operands().sum()}", popup())
        // While that popup is up, a second CHECK adds no second popup and the key press leaves the
        // rightmost slot empty.
        check()
        press("1")
        assertEquals(1, onGdx { popupTexts().size })
        assertEquals("_", text("answer_pos_${answerColumns() - 1}"))
        // The popup must be gone within 4 s, and the answer still empty.
        waitFor(4.0) { popupText() == null }
        assertEquals("_", text("answer_pos_0"))
        // Reopens 2-digit problems until one has a carry slot, so the carry path is tested.
        while (carryColumns().isEmpty()) {
            back()
            openProblem("2 Digits")
        }
        val columns = answerColumns()
        val answer = "${operands().sum()}".padStart(columns, '0')
        val carries = carryColumns()
        // Enters digits right to left. Before a column that receives a carry, the first key fills
        // the carry slot and leaves the answer slot blank. With 2 digits there is at most one
        // slot, so it is carry_pos_0.
        for (column in columns - 1 downTo 0) {
            if (column in carries) {
                press("1")
                assertEquals(listOf("1", "_"), listOf(text("carry_pos_0"), text("answer_pos_$column")))
            }
            press("${answer[column]}")
            assertEquals("${answer[column]}", text("answer_pos_$column"))
            // Without Color digits, an entered digit stays white.
            assertEquals(Color.WHITE, onGdx { label("answer_pos_$column")!!.color })
        }
        check()
        assertEquals("Great job! That's correct!", popup())
    }

    @Test
    fun `with color digits on a right digit turns green and a wrong one yellow`() {
        press("Color digits")
        openProblem("2 Digits")
        val answer = "${operands().sum()}"
        press("${answer[1]}")
        // Green for the correct ones digit, since without carry the sum has two characters.
        assertEquals(Color(0.2f, 1f, 0.2f, 1f), onGdx { label("answer_pos_1")!!.color })
        // Clicks the filled slot, then keys (d + 1) mod 10 into it, a wrong digit (7 becomes 8, 9
        // becomes 0) that must turn yellow.
        onGdx { click(label("answer_pos_1")!!) }
        press("${(answer[1] - '0' + 1) % 10}")
        assertEquals(Color(1f, 0.85f, 0.2f, 1f), onGdx { label("answer_pos_1")!!.color })
        check()
        assertEquals("Not quite! The correct answer is $answer", popup())
    }

    @Test
    fun `a resize to landscape and back keeps the entered digits`() {
        openProblem("2 Digits")
        press("5")
        // Landscape 1000 by 600, then back to portrait 600 by 900; Window reports the new size to
        // code that reads Gdx.graphics.
        for ((width, height) in listOf(1000 to 600, 600 to 900)) {
            onGdx {
                window.w = width
                window.h = height
                game.resize(width, height)
            }
            // An empty round trip waits one more pass of the libGDX thread, so work the resize
            // posted has run before the check.
            onGdx { }
            assertEquals("5", text("answer_pos_1"))
            onGdx {
                val key = actors().first { it is TextButton && "${it.text}" == "1" }.localToStageCoordinates(Vector2())
                val answer = label("answer_pos_1")!!.localToStageCoordinates(Vector2())
                // In stage coordinates, with y pointing up, the "1" key must lie right of the
                // answer in landscape and below it in portrait.
                assertTrue(if (width > height) key.x > answer.x else key.y < answer.y)
            }
        }
    }
}
