package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

// Tool top-level functions: index helpers for
// matching the failure-reason and restart-reason variants: -1 for null, the variant's
// index from `start` on, or the variant count when nothing matches.
private fun failureReasonIndex(value: Any?, start: Int): Int = when {
    // Null is checked first, so it yields -1 rather than the count.
    value == null -> -1
    // A Static value with start 1 or more falls through to 2, so variants before start never
    // match.
    start <= 0 && value is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Static -> 0
    start <= 1 && value is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Dynamic -> 1
    else -> 2
}

private fun restartReasonIndex(value: Any?, start: Int): Int = when {
    value == null -> -1
    start <= 0 && value is InstalledToolViewState.ReasonForRestart.ToolIsRunning -> 0
    start <= 1 && value is InstalledToolViewState.ReasonForRestart.OtherIssues -> 1
    else -> 2
}
