/*
 * A debug panel with three button rows: one checks the daemon's status, one kills the daemon
 * process by its PID, and one sends a request that is labelled as throwing. DaemonComponents
 * creates a single coroutine scope, client holder and status state, and passes them to all three
 * rows. The status check writes its StatusResponse into the shared state. The kill row reads the
 * PID from that state, so a successful check must come before a kill. Each row keeps its own
 * message, shown beside its button and cleared about two seconds after its request finishes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.jetbrains.app.daemon.endpoints.runtime.shared.DaemonRequestException
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.time.Duration.Companion.seconds

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
fun DaemonComponents() {
    VerticalZebra(3.unit) {
        // Coroutines launched in this scope are cancelled when the panel leaves the composition.
        val cs = rememberCoroutineScope()
        val clientHolder = remember { DaemonClientHolder() }
        // Shared between the check and kill rows; null means no daemon PID is known, which keeps
        // the kill button disabled.
        val statusState = remember { mutableStateOf<StatusResponse?>(null) }
        CheckDaemonStatus(cs, clientHolder, statusState)
        KillDaemonButton(cs, statusState)
        ThrowExceptionButton(cs, clientHolder)
    }
}

@Composable
private fun CheckDaemonStatus(cs: CoroutineScope, clientHolder: DaemonClientHolder, statusState: MutableState<StatusResponse?>) {
    var checkStatusMessage by remember { mutableStateOf<String?>(null) }
    Row {
        alignedByBaseline {
            Button(onClick = {
                checkStatusMessage = "Checking..."
                cs.launch {
                    try {
                        // A failed request clears the shared status, which also disables the kill
                        // button.
                        statusState.value = clientHolder.api().status()
                        checkStatusMessage = "OK"
                    } catch (e: DaemonRequestException) {
                        statusState.value = null
                        checkStatusMessage = "${e.javaClass.name} ${e.message}"
                    }
                    delay(2_000)
                    // A click made during the two-second delay sets "Checking..." again, and this
                    // guard keeps that run's progress text from being wiped by the earlier run's
                    // timer.
                    if (checkStatusMessage != "Checking...") checkStatusMessage = null
                }
            }, Modifier, enabled = checkStatusMessage != "Checking...", true) {
                Text("Check daemon status")
            }
            checkStatusMessage?.let {
                Spacer(Modifier.width(1.unit))
                Text(it)
            }
        }
    }
}

@Composable
private fun KillDaemonButton(cs: CoroutineScope, statusState: MutableState<StatusResponse?>) {
    var killStatusMessage by remember { mutableStateOf<String?>(null) }
    Row {
        alignedByBaseline {
            Button(
                onClick = {
                    statusState.value?.let {
                        val pid = it.pid
                        // Clearing the status before launching disables the button at once, so the
                        // same PID cannot be targeted twice; a fresh status check is needed before
                        // the next kill.
                        statusState.value = null
                        killStatusMessage = "Terminating..."
                        cs.launch {
                            try {
                                // ProcessHandle.of returns an Optional, and get throws if no
                                // process has that PID; the catch below turns that into an error
                                // message.
                                var ph = ProcessHandle.of(pid).get()
                                ph.destroy()
                                // The block ends in an assignment, so it yields Unit once the
                                // process exits and null only if two seconds pass first.
                                var res = withTimeoutOrNull(2.seconds) {
                                    ph.onExit().await()
                                    killStatusMessage = "$pid terminated"
                                }
                                if (res == null) {
                                    // Escalates from a normal destroy to destroyForcibly, again
                                    // waiting up to two seconds for the process to exit.
                                    killStatusMessage = "Terminating forcibly..."
                                    ph.destroyForcibly()
                                    res = withTimeoutOrNull(2.seconds) {
                                        ph.onExit().await()
                                        killStatusMessage = "$pid terminated forcibly"
                                    }
                                    if (res == null) {
                                        killStatusMessage = "$pid is still alive"
                                    }
                                }
                            } catch (e: Exception) {
                                killStatusMessage = "Error terminating $pid: ${e.message}"
                            }
                            delay(2_000)
                            killStatusMessage = null
                        }
                    }
                },
                Modifier,
                enabled = statusState.value != null && killStatusMessage != "Terminating...",
                true,
            ) {
                Text("Kill daemon")
            }
            killStatusMessage?.let {
                Spacer(Modifier.width(1.unit))
                Text(it)
            }
        }
    }
}

@Composable
private fun ThrowExceptionButton(cs: CoroutineScope, clientHolder: DaemonClientHolder) {
    var statusMessage by remember { mutableStateOf<String?>(null) }
    Row {
        alignedByBaseline {
            Button(onClick = {
                statusMessage = "Sending..."
                cs.launch {
                    try {
                        // The label states this request throws; any Throwable is caught and shown
                        // by its simple class name and message.
                        clientHolder.api().hello("pill")
                        statusMessage = "OK"
                    } catch (t: Throwable) {
                        statusMessage = "${t.javaClass.simpleName}(${t.message})"
                    }
                    delay(2_000)
                    // Unlike the status check, this row clears its message unconditionally after
                    // the delay.
                    statusMessage = null
                }
            }, Modifier, enabled = statusMessage != "Sending...", true) {
                Text("Send daemon request (which throws)")
            }
            statusMessage?.let {
                Spacer(Modifier.width(1.unit))
                Text(it)
            }
        }
    }
}
