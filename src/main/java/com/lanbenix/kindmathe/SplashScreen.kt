/*
 * Shows a centred logo on black for two seconds, then asks the host through setScreen to switch to
 * "menu". Initialize creates the sprite batch, loads the logo and schedules the switch. Render
 * redraws every frame, and Destroy cancels a pending switch before freeing the texture and batch.
 */
package com.lanbenix.kindmathe

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Timer

class SplashScreen : ScreenTemplate() {
    private lateinit var logoTexture: Texture
    private lateinit var batch: SpriteBatch
    private var splashTimer: Timer.Task? = null

    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) {
        batch = SpriteBatch()
        logoTexture = Texture(Gdx.files.internal("images/logo2.png"))

        splashTimer = Timer.schedule(object : Timer.Task() {
            override fun run() {
                setScreen?.invoke("menu", null)
            }
        }, 2f)
    }

    override fun Render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        batch.begin()
        val screenWidth = Gdx.graphics.width.toFloat()
        val screenHeight = Gdx.graphics.height.toFloat()

        val logoWidth = logoTexture.width.toFloat()
        val logoHeight = logoTexture.height.toFloat()
        val aspectRatio = logoWidth / logoHeight

        // Fits the logo in a box a quarter of the screen each way while keeping its aspect. With a
        // 1000x400 screen and a 200x100 logo, a width of 250 gives a height of 125, which is over
        // 100, so the logo becomes 100 high and 200 wide.
        var drawWidth = screenWidth * 0.25f
        var drawHeight = drawWidth / aspectRatio

        if (drawHeight > screenHeight * 0.25f) {
            drawHeight = screenHeight * 0.25f
            drawWidth = drawHeight * aspectRatio
        }

        val x = (screenWidth - drawWidth) / 2f
        val y = (screenHeight - drawHeight) / 2f

        batch.draw(logoTexture, x, y, drawWidth, drawHeight)
        batch.end()
    }

    /**
     * Render reads the window size every frame, so nothing needs updating here.
     */
    override fun Resize(width: Int, height: Int) {}

    override fun Destroy() {
        splashTimer?.cancel()
        logoTexture.dispose()
        batch.dispose()
    }
}
