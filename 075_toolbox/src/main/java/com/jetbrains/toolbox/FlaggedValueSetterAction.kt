/*
 * Passes the flag and value captured at construction to setFlag on whichever SettingsStore it is
 * invoked with.
 */
package com.jetbrains.toolbox

internal class FlaggedValueSetterAction(private val flag: Boolean, private val value: String) : (SettingsStore) -> Unit {
    override fun invoke(store: SettingsStore) = store.setFlaggedValue()
    private fun SettingsStore.setFlaggedValue() {
        this.setFlag(flag, value)
    }
}
