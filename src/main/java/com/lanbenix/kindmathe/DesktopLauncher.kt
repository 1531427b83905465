/*
 * Starts the game on the desktop through libGDX's LWJGL3 backend, in a 600 by 900 window titled
 * kindmathe.
 */
package com.lanbenix.kindmathe

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

fun main() {
    val config = Lwjgl3ApplicationConfiguration()
    config.setTitle("kindmathe")
    config.setWindowedMode(600, 900)
    Lwjgl3Application(KindMathe(), config)
}
