/*
 * Reacts to a settings change given as a previous and current snapshot. It always applies the
 * request, reports the pair, and switches directories. It then compares selected fields and sends
 * the UpdateManager only the notifications whose fields differ, so an unchanged snapshot pair
 * causes only the three unconditional calls.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.AbstractFileInstaller
import com.jetbrains.toolbox.DirectoryManager
import com.jetbrains.toolbox.FeedEvent
import com.jetbrains.toolbox.LocalToolManager
import com.jetbrains.toolbox.PersistentState
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.UsageReporter
import kotlin.jvm.internal.Lambda

private class SettingsDiffHandler(private val store: AbstractFileInstaller, private val config: PersistentState, private val connection: UsageReporter, private val repository: DirectoryManager, private val mapper: LocalToolManager, private val notifier: UpdateManager)
	: Lambda<Unit>(1), (Pair<SettingsStore, SettingsStore>) -> Unit {
    override fun invoke(change: Pair<SettingsStore, SettingsStore>) {
        apply(change)
    }
    fun apply(change: Pair<SettingsStore, SettingsStore>) {
        val (previous, current) = change
        store.applyRequest(config)
        // The reporter receives current before previous, the reverse of the destructured order.
        connection.reportPair(current, previous)
        repository.switchDirectory(config, mapper)
        // A change to the install path, plugins or analytics flag sends a single SETTINGS_CHANGED
        // event, however many of them changed.
        if (previous.installPath != current.installPath || previous.plugins != current.plugins
                || previous.isAnalyticsEnabled != current.isAnalyticsEnabled)
            notifier.dispatchEvent(FeedEvent.SETTINGS_CHANGED)
        if (previous.isBetaEnabled != current.isBetaEnabled) {
            notifier.broadcastFlag(current.isBetaEnabled)
        }
        // Auto-update is switched on only when the limit changes to exactly 1: a change from 3 to
        // 1 triggers it, 1 to 1 or 1 to 3 does not.
        if (current.limit != previous.limit && current.limit == 1) notifier.setAutoUpdate(true)
    }
}
