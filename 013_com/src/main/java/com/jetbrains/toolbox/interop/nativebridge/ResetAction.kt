/*
 * Singleton callback that clears a SettingsStore by pruning its entries and then compacting it, in
 * that order.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.SettingsStore

internal object ResetAction : (SettingsStore) -> Unit {
    override fun invoke(p1: SettingsStore) {
        resetState(p1)
    }

    fun resetState(store: SettingsStore) {
        store.pruneEntries()
        store.compact()
    }
}
