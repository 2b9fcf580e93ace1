/*
 * Builds the daemon panel in a Compose UI: the executable path and socket path, then the daemon's
 * version and PID, then a row of action controls. The version and PID rows read one remembered
 * status state, which starts as null and shows "N/A" until something writes it. That state and one
 * coroutine scope are handed to the controls in the last row. The three label lambdas at the end
 * hold only button captions.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/** Static singletons used to implement composables of DaemonSink. */
internal object ComposableSingletonsDaemonSinkKt {
  private val daemonExecutableLabel: @Composable
  ColumnScope.() -> Unit = {
    Text("Executable: ", fontFamily = FontFamily.Monospace)
    Text(text = DaemonPaths.currentDaemonExecutable.toString(), fontFamily = FontFamily.Monospace)
  }

  private val socketLabel: @Composable
  ColumnScope.() -> Unit = {
    Text("Socket: ", fontFamily = FontFamily.Monospace)
    Text(text = DaemonSocket.socketPath, fontFamily = FontFamily.Monospace)
  }

  private fun statusOf(status: MutableState<StatusResponse?>): StatusResponse? = status.value

  internal val daemonSection: @Composable
  /**
   * The label lets the null-client branch below leave the lambda early with return@daemonSection.
   */
  ColumnScope.() -> Unit = daemonSection@{
    val client: DaemonClientHolder? = DaemonClientHolder.singleOrNull()

    // With no client holder, only this message is shown, and no scope or state is remembered.
    if (client == null) {
      Text("Daemon is turned off in internal settings")
      return@daemonSection
    }
    // Coroutines launched from this section run in the Rhizome context of the composition
    val rhizomeContext = LocalRhizomeContext.current
    // The scope is cancelled when this section leaves the composition, along with any coroutines
    // still running in it.
    val scope = rememberCoroutineScope { rhizomeContext }

    // remember keeps the same state object across recompositions, so a value written by a control
    // stays visible.
    val status: MutableState<StatusResponse?> = remember { mutableStateOf<StatusResponse?>(null) }

    VerticalZebra(height = 1.unit) { daemonExecutableLabel() }
    VerticalZebra(height = 1.unit) { socketLabel() }

    VerticalZebra(height = 1.unit) {
      Text("Version: ", fontFamily = FontFamily.Monospace)
      // A null status gives "N/A" here, and in the PID row too.
      Text(
        text = statusOf(status)?.version ?: "N/A",
        fontFamily = FontFamily.Monospace
      )
    }
    VerticalZebra(height = 1.unit) {
      Text("PID: ", fontFamily = FontFamily.Monospace)
      Text(
        text = statusOf(status)?.pid?.toString() ?: "N/A",
        fontFamily = FontFamily.Monospace
      )
    }

    VerticalZebra(height = 1.unit) {
      // CheckDaemonStatus and KillDaemonButton get the same status state that the version and PID
      // rows read.
      CheckDaemonStatus(scope, client, status)
      KillDaemonButton(scope, status)
      ThrowExceptionButton(scope, client)
    }
  }

  internal val checkDaemonStatusLabel: @Composable
  () -> Unit = {
    Text("Check Daemon Status")
  }

  internal val terminateLabel: @Composable
  () -> Unit = {
    Text("Terminate")
  }

  internal val throwExceptionLabel: @Composable
  () -> Unit = {
    Text("Throw an exception in Daemon")
  }
}
