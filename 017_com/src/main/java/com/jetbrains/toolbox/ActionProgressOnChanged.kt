package com.jetbrains.toolbox

// Change notifications go on while the progress has not finished.
internal fun continueListening(state: ProgressState): Boolean =
    !state.isFinished
