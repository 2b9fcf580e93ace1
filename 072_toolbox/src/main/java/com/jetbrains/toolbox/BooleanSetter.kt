/*
 * Callback for Settings that passes its fixed flag to setAutoStart on each call.
 */
package com.jetbrains.toolbox

class BooleanSetter(private val flag: Boolean) : (Settings) -> Unit {
    override fun invoke(settings: Settings) {
        apply(settings)
    }

    fun apply(settings: Settings) {
        settings.setAutoStart(flag)
    }
}
