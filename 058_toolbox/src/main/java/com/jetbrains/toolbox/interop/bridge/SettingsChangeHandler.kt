/*
 * Applies a settings change given as a Pair of ConfigStore values. It sets the installer session
 * from the StateManager, reports the pair, updates the cache installer, then compares the two
 * stores to decide which AppManager notifications to send. The three checks are independent, so
 * one change can fire all of them.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.AppManager
import com.jetbrains.toolbox.CacheInstaller
import com.jetbrains.toolbox.ConfigStore
import com.jetbrains.toolbox.InstallerBase
import com.jetbrains.toolbox.StateManager
import com.jetbrains.toolbox.ToolActionLogger
import com.jetbrains.toolbox.UpdateTrigger
import com.jetbrains.toolbox.VersionManager
import kotlin.jvm.internal.Lambda

internal class SettingsChangeHandler(private val session: InstallerBase,
                            private val config: StateManager,
                            private val store: ToolActionLogger,
                            private val sync: CacheInstaller,
                            private val prefs: VersionManager,
                            private val notifier: AppManager) : Lambda<Unit>(1), (Pair<ConfigStore, ConfigStore>) -> Unit {

    override fun invoke(p1: Pair<ConfigStore, ConfigStore>) {
        onSettingsChanged(p1)
    }


    fun onSettingsChanged(pair: Pair<ConfigStore, ConfigStore>) {
        val left = pair.first
        val right = pair.second
        session.setFromRequest(config)
        // reportPair receives the pair reversed: the second store first, then the first.
        store.reportPair(right, left)
        sync.update(config, prefs)
        if (left.resolveDownloadDir() != right.resolveDownloadDir() || left.getRootNode() != right.getRootNode() || left.isLoggedIn() != right.isLoggedIn()) {
            notifier.dispatchEvent(UpdateTrigger.SETTINGS_CHANGED)
        }
        if (left.isPaused() != right.isPaused()) {
            // The new auto-update flag is taken from the second store's paused state.
            notifier.setAllAutoUpdate(right.isPaused())
        }
        // Fires only when the timeout differs and the second store's value is 1. For example, 5
        // then 1 triggers, while 1 and 1, or 1 then 5, do not.
        if (right.getTimeout() != left.getTimeout() && right.getTimeout() == 1) {
            notifier.setAutoUpdate(true)
        }
    }

}
