package com.jetbrains.toolbox

// Waiting for a cancel goes on until the progress is both canceled and finished.
internal fun continueUntilCanceled(state: ProgressState): Boolean =
    !state.isCanceled || !state.isFinished
