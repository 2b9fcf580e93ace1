/*
 * Handles a settings change given as a previous/current pair: it pushes the settings to the
 * installer, sends a notification and relocates the installation, then sends follow-up updates
 * only for the fields that differ.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.ActionEvent
import com.jetbrains.toolbox.AbstractInstaller
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.PatchManager
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.SettingsStore2
import com.jetbrains.toolbox.ToolInstallation
import com.jetbrains.toolbox.UpdateManager

internal class StateChangeHandler(
    private val connection: AbstractInstaller,
    private val settings: SettingsStore2,
    private val notifier: Notifier,
    private val cacheStore: ToolInstallation,
    private val projectStore: PatchManager,
    private val preferences: UpdateManager,
) : (Pair<SettingsStore, SettingsStore>) -> Unit {
    override fun invoke(p1: Pair<SettingsStore, SettingsStore>) {
        applyStateChange(p1)
    }

    fun applyStateChange(change: Pair<SettingsStore, SettingsStore>) {
        val previous = change.first
        val current = change.second
        connection.applyUpdate(settings)
        // The notifier gets the current state first and the previous state second, which is the
        // reverse of the order in the incoming pair.
        notifier.sendPair(current, previous)
        cacheStore.relocateTo(settings, projectStore)
        // A difference in install path, items or opt-in causes one SETTINGS_CHANGED dispatch.
        val unchanged = previous.installPath == current.installPath &&
            previous.items == current.items &&
            previous.isOptedIn == current.isOptedIn
        if (!unchanged) {
            preferences.dispatch(ActionEvent.SETTINGS_CHANGED)
        }
        if (previous.isTelemetryEnabled != current.isTelemetryEnabled) {
            preferences.setTelemetry(current.isTelemetryEnabled)
        }
        // setEnabled(true) runs only when limit changes to 1: a change from 3 to 1 enables it,
        // while 1 to 1 or 1 to 2 returns early.
        if (current.limit == previous.limit) {
            return
        }
        if (current.limit != 1) {
            return
        }
        preferences.setEnabled(true)
    }
}
