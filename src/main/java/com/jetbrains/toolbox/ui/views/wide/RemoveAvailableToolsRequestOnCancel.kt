package com.jetbrains.toolbox.ui.views.wide

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

suspend fun removeAvailableToolsRequestOnCancel(pageReason: String) {
    try {
        // Never returns normally, so the removal below runs only once the calling coroutine is
        // cancelled.
        awaitCancellation()
    } finally {
        // The surrounding scope is already cancelled here, so the cleanup must not be cancellable.
        withContext(NonCancellable) {
            removeAvailableToolsRequest(pageReason)
        }
    }
}
