/*
 * Stateless singleton that compacts a SettingsStore, calling compactList first and then
 * compactEntries on the same instance.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.SettingsStore
import kotlin.jvm.internal.Lambda

private object ResetHandler : Lambda<Unit>(1), (SettingsStore) -> Unit {
    override fun invoke(settings: SettingsStore) {
        reset(settings)
    }
    fun reset(settings: SettingsStore) {
        settings.compactList()
        settings.compactEntries()
    }
}
