/*
 * Turns off sync on whatever Settings instance it is handed.
 */
package com.jetbrains.toolbox

internal object ConfigDisabler : (Settings) -> Unit {
    override fun invoke(settings: Settings) {
        settings.setSyncEnabled(false)
    }
}
