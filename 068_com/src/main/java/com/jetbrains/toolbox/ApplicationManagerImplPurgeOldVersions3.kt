package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

// Cancels the sub lifetime once the purge progress gets canceled.
internal fun cancelOnProgressCanceled(progress: ActionProgress, subLifetime: ActionProgress): suspend CoroutineScope.() -> Unit = {
    progress.onCanceled {
        subLifetime.cancel()
    }
}
