/*
 * Base for screens; the host sets setScreen to switch screens by name and calls the lifecycle
 * methods.
 */
package com.lanbenix.kindmathe

import com.badlogic.gdx.Preferences

abstract class ScreenTemplate {
    var setScreen: ((String, Map<String, Any>?) -> Unit)? = null
    abstract fun Initialize(settings: Preferences, opts: Map<String, Any>?)
    abstract fun Render()
    abstract fun Resize(width: Int, height: Int)
    abstract fun Destroy()
}
