/*
 * Calls clearAll on whichever SettingsStore the action is invoked with.
 */
package com.jetbrains.toolbox

internal object FinishAction : (SettingsStore) -> Unit {
    override fun invoke(store: SettingsStore) = store.finish()
    private fun SettingsStore.finish() {
        this.clearAll()
    }
}
