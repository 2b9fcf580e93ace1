/*
 * Asks the daemon for its status once, publishes the parsed body or null into Compose state with a
 * short message, then clears the message after a pause.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

import com.jetbrains.app.daemon.client.ktor.DaemonApi
import com.jetbrains.app.daemon.client.ktor.model.StatusResponse
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder

import kotlinx.coroutines.delay

suspend fun checkDaemonStatus(
    clientHolder: DaemonClientHolder,
    status: MutableState<StatusResponse?>,
    checkStatusMessage: MutableState<String?>,
) {
    try {
        val daemonApi: DaemonApi = clientHolder.api()
        val response = daemonApi.status()
        // A non-success reply does not throw here, so it is handled as its own case and the
        // message carries the returned HTTP status.
        if (!response.success) {
            status.value = null
            checkStatusMessage.value = "Daemon returned status ${response.response.status}"
        } else {
            status.value = response.body()
            checkStatusMessage.value = "OK"
        }
    } catch (e: Exception) {
        status.value = null
        checkStatusMessage.value = "Error: ${e.message}"
    }
    // Clear the message after two seconds
    delay(2000)
    checkStatusMessage.value = null
}
