package com.lanbenix.kindmathe

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences

/**
 * Owns the screens: opens the preferences, shows "splash" first and switches to the screen that a
 * screen names through setScreen. Switches run between frames, never inside a screen's Render.
 */
class KindMathe : ApplicationAdapter() {
    private lateinit var settings: Preferences
    private var screen: ScreenTemplate? = null

    override fun create() {
        settings = Gdx.app.getPreferences("kindmathe")
        show("splash", null)
    }

    private fun show(name: String, opts: Map<String, Any>?) {
        screen?.Destroy()
        val next = when (name) {
            "splash" -> SplashScreen()
            "menu" -> MenuScreen()
            "problem" -> ProblemScreen()
            else -> error("Unknown screen: $name")
        }
        // Posting defers the switch to the next frame, so a screen is never destroyed while its
        // own Render or input handler is still running.
        next.setScreen = { nextName, nextOpts -> Gdx.app.postRunnable { show(nextName, nextOpts) } }
        screen = next
        next.Initialize(settings, opts)
        // A new screen gets the current size at once, not only on the next window resize.
        next.Resize(Gdx.graphics.width, Gdx.graphics.height)
    }

    override fun render() {
        screen?.Render()
    }

    override fun resize(width: Int, height: Int) {
        screen?.Resize(width, height)
    }

    override fun dispose() {
        screen?.Destroy()
    }
}
