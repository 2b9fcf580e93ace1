/*
 * Calls removeEntry on the given SettingsStore with the name captured at construction.
 */
package com.jetbrains.toolbox

internal class NameSetterAction(private val name: String) : (SettingsStore) -> Unit {
    override fun invoke(store: SettingsStore) = store.setName()
    private fun SettingsStore.setName() {
        this.removeEntry(name)
    }
}
