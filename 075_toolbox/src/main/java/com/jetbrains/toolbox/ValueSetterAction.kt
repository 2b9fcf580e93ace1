/*
 * Calls removeEntry on the given SettingsStore with the value captured at construction.
 */
package com.jetbrains.toolbox

internal class ValueSetterAction(private val value: String) : (SettingsStore) -> Unit {
    override fun invoke(store: SettingsStore) = store.setValue()
    private fun SettingsStore.setValue() {
        this.removeEntry(value)
    }
}
