/*
 * Keeps two Compose states in step with the daemon. Each pass calls status() and writes either a
 * line with pid and version or the exception's class name and message, along with a matching
 * connection status. Only DaemonRequestException is caught, so any other exception from status()
 * leaves this function.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.MutableState
import com.jetbrains.app.daemon.endpoints.runtime.shared.DaemonRequestException
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls the daemon status every two seconds while the scope is active.
internal suspend fun CoroutineScope.checkDaemonStatus(
    systemApi: DaemonSystemApi,
    checkStatusMessage: MutableState<String>,
    connectionStatus: MutableState<ConnectionStatus>,
) {
    while (isActive) {
        try {
            val status = systemApi.status()
            checkStatusMessage.value = "OK (pid: ${status.pid}, version ${status.version})"
            connectionStatus.value = activeDaemonStatus
        } catch (e: DaemonRequestException) {
            checkStatusMessage.value = e.javaClass.name + " " + e.message
            connectionStatus.value = ConnectionStatus.Error
        }
        // Because delay is a suspension point, cancelling the scope also stops the loop here, not
        // only at the isActive check.
        delay(2000.toDuration(DurationUnit.MILLISECONDS))
    }
}
