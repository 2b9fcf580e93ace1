/*
 * Switches auto start off in the settings store passed in.
 */
package com.jetbrains.toolbox

internal object DisableAction : (SettingsStore) -> Unit {
    /**
     * Turns auto start off.
     */
    override fun invoke(settings: SettingsStore) {
        settings.setAutoStart(false)
    }
}
