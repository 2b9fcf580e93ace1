/*
 * Waits for the process to exit, then sets the Compose state to say that the given pid was
 * terminated forcibly.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.future.await

suspend fun killDaemonForcedExit(processHandle: ProcessHandle, pid: Long, killStatusMessage: MutableState<String>) {
    processHandle.onExit().await()
    killStatusMessage.value = "Terminated $pid forcibly"
}
