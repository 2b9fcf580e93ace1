/*
 * Turns the sidebar mode state into a snapshot flow of (mode, width) pairs and passes settled
 * changes to a SidebarModeCollector for the ui. It drops the first value, keeps only the last of
 * changes less than 500 ms apart, and skips repeats.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * Collects sidebar mode and width changes, skipping the initial value and debouncing them.
 */
internal suspend fun collectSidebarMode(sidebarWidth: Float, sidebarModeCopy: MutableState<SidebarMode>, ui: ToolboxUi) {
    snapshotFlow {
        sidebarModeAndWidth(sidebarWidth, sidebarModeCopy)
    }.drop(1).debounce(500.toDuration(DurationUnit.MILLISECONDS)).distinctUntilChanged().collect(
        SidebarModeCollector(ui)
    )
}

private fun sidebarModeAndWidth(
    sidebarWidth: Float,
    sidebarModeCopy: MutableState<SidebarMode>,
): Pair<SidebarMode, Int?> {
    val sidebarMode = sidebarModeCopy.value
    // A width such as 240.7 becomes (Full, 240); any other mode carries null, so those pairs
    // compare equal whatever the width.
    val sidebarOpenWidth = if (sidebarMode == SidebarMode.Full) sidebarWidth.toInt() else null
    return sidebarMode to sidebarOpenWidth
}
