/*
 * Each invocation adds the held AppItem's name and channelId, together with the constructor's
 * requestCode, to the given SettingsStore through insertIntoList.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ServiceStarter(
    private val descriptor: AppItem,
    private val requestCode: Int,
) : Lambda<Unit>(1), (SettingsStore) -> Unit {
    override fun invoke(settingsStore: SettingsStore) {
        notifyService(settingsStore)
    }

    private fun notifyService(settingsStore: SettingsStore) {
        settingsStore.insertIntoList(descriptor.name, descriptor.channelId, requestCode)
    }
}
