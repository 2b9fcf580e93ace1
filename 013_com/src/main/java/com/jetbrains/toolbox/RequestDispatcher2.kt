/*
 * When invoked, adds the owning tool's name together with its update channel to the given settings
 * store.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class RequestDispatcher2(private val owner: InstalledTool) : Lambda<Unit>(1), Function1<SettingsStore, Unit> {
    override operator fun invoke(settingsStore: SettingsStore) {
        settingsStore.addItem(this.owner.name, this.owner.updateChannel)
    }
}
