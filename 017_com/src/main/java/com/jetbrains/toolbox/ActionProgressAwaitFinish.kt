package com.jetbrains.toolbox

// Waiting goes on while the progress has not finished.
internal fun continueAwaiting(state: ProgressState): Boolean {
    if (state.isFinished) {
        return false
    } else {
        return true
    }
}
