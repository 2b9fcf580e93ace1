/*
 * Reacts to a settings change given as a previous and current pair. It always reinstalls from
 * settings, reports both versions to statistics and moves the data directory. It then runs
 * follow-up URL handler actions only for the specific fields that differ.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.AppDirManager
import com.jetbrains.toolbox.BaseInstaller
import com.jetbrains.toolbox.DefaultUrlHandler
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ToolboxOwner
import com.jetbrains.toolbox.ToolboxStatistics
import com.jetbrains.toolbox.UpdateReason
import com.jetbrains.toolbox.serialization.ShellLaunchersKey

class SettingsChangeHandler(
    private val installer: BaseInstaller,
    private val settings: SettingsManager,
    private val statistics: ToolboxStatistics,
    private val appDirManager: AppDirManager,
    private val owner: ToolboxOwner,
    private val urlHandler: DefaultUrlHandler,
) {
    suspend operator fun invoke(args: Pair<ShellLaunchersKey, ShellLaunchersKey>) {
        val (previous, current) = args

        installer.installFrom(settings)
        statistics.reportSettingsChange(changes = current, old = previous)
        appDirManager.moveDataDir(settings, owner)

        // Any one of these four differences is enough to publish a single SETTINGS_CHANGED
        // snapshot.
        if (previous.resolveInstallPath() != current.resolveInstallPath() ||
            previous.getChannelSettings() != current.getChannelSettings() ||
            previous.getShellScripts().isEnabled() != current.getShellScripts().isEnabled() ||
            previous.getCacheSettings().getValue() != current.getCacheSettings().getValue()
        ) {
            urlHandler.publishSnapshot(UpdateReason.SETTINGS_CHANGED)
        }

        if (previous.getWindowState().isEnabled() != current.getWindowState().isEnabled()) {
            // Passes the new flag, so toggling the window state from off to on updates all items
            // with true.
            urlHandler.updateAllItems(current.getWindowState().isEnabled())
        }

        // Fires only on a change into exactly 1: for example 3 to 1 triggers it, but 1 to 1 and 1
        // to 3 do not.
        if (
            current.getRollbackMaxHistory() != previous.getRollbackMaxHistory() &&
            current.getRollbackMaxHistory() == 1
        ) {
            urlHandler.performUpdateCheck(true)
        }
    }

}
