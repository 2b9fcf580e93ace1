/*
 * A (Settings) -> Unit callback passing its fixed value to settings.clearDirectory.
 */
package com.jetbrains.toolbox

class StringSetter(private val value: String) : (Settings) -> Unit {
    override fun invoke(settings: Settings) {
        apply(settings)
    }

    fun apply(settings: Settings) {
        settings.clearDirectory(value)
    }
}
