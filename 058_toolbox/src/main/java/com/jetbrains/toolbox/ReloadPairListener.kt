package com.jetbrains.toolbox

/**
 * Refreshes the state of [manager] on every reported change of [ConfigStore] values.
 */
internal class ReloadPairListener(
    private val manager: UpdateManager
) : (Pair<ConfigStore, ConfigStore>) -> Unit {
    override fun invoke(notification: Pair<ConfigStore, ConfigStore>) = onReload(notification = notification)
    fun onReload(notification: Pair<ConfigStore, ConfigStore>) {
        manager.refreshStateFor()
    }
}
