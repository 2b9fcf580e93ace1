/*
 * Unpacks a pair of settings snapshots and hands them to the project list manager, keeping the
 * pair's order: previous first, then current.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.ProjectListManager
import com.jetbrains.toolbox.SettingsStore
import kotlin.jvm.internal.Lambda

private class PairConsumer(private val sink: ProjectListManager) : Lambda<Unit>(1), (Pair<SettingsStore, SettingsStore>) -> Unit {
    override fun invoke(change: Pair<SettingsStore, SettingsStore>) {
        accept(change)
    }
    fun accept(change: Pair<SettingsStore, SettingsStore>) {
        val (previous, current) = change
        sink.onSettingsChanged(previous, current)
    }
}
