/*
 * Suspends until the process exits, then stores a termination message with the caller's pid in
 * Compose state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.future.await

suspend fun killDaemonExit(processHandle: ProcessHandle, pid: Long, killStatusMessage: MutableState<String>) {
    processHandle.onExit().await()
    killStatusMessage.value = "Terminated $pid"
}
