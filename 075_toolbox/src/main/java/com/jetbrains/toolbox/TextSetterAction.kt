/*
 * Calls removeEntry on the given SettingsStore with the text captured at construction.
 */
package com.jetbrains.toolbox

internal class TextSetterAction(private val text: String) : (SettingsStore) -> Unit {
    override fun invoke(store: SettingsStore) = store.setText()
    private fun SettingsStore.setText() {
        this.removeEntry(text)
    }
}
