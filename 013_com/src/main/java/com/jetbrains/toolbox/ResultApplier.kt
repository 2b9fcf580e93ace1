/*
 * Passes the current value of the serializer's source to the settings store as its notifications
 * setting.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ResultApplier(private val owner: ToolSerializer) : Lambda<Unit>(1), Function1<SettingsStore, Unit> {
    override operator fun invoke(settingsStore: SettingsStore) {
        settingsStore.setNotifications(this.owner.source.value)
    }
}
