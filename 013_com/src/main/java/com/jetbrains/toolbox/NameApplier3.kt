/*
 * Applies a fixed name to each SettingsStore passed to it.
 */
package com.jetbrains.toolbox

class NameApplier3(private val name: String) : (SettingsStore) -> Unit {
    override operator fun invoke(settings: SettingsStore) {
        settings.updateName(name)
    }
}
