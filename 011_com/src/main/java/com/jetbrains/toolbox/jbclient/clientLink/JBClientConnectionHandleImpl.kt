/*
 * Runs one client connection handle: a state machine drives its lifecycle. When a launch is
 * pending it starts the client process. While connected it watches pings and forwards
 * connection-state messages, and on termination it notifies its owner. Client messages arrive
 * through receive, which updates the ping time, the capabilities and the state, while outgoing
 * messages go to every attached GatewayMessageSender. The state collector uses collectLatest, so
 * each new state cancels the work started for the previous one, including the ping watchdog.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientState
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.clientStateMachine
import java.net.URI
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okio.Path
import org.tinylog.kotlin.Logger

class JBClientConnectionHandleImpl private constructor(
  private val id: String,
  private val localAgentUri: URI,
  private var backendConnectionUri: URI,
  val version: ToolCounterpart.IntelliJToolCounterpart,
  private val clientManager: JBClientManager,
  private val coroutineScope: CoroutineScope,
  private val timeout: Duration,
  private val clock: Clock,
  private val processRunner: ProcessRunner,
  private val logPath: Path,
  private val onTermination: () -> Unit,
) : JBClientConnectionHandle {

  /**
   * Seeded with an UpdateLink for the backend URI. With replay = 1, each collector started on
   * entering Connected re-sends the latest message (link or reconnect notice) to the attached
   * senders.
   */
  private val connectionStateMessage = MutableSharedFlow<GtwToClientMessage>(
    replay = 1,
    extraBufferCapacity = 10,
  ).apply { tryEmit(GtwToClientMessage.UpdateLink(backendConnectionUri.toString(), false)) }

  /**
   * Starts at DISTANT_PAST, so a watchdog running before any ping would time out at its first
   * check; connected() and Ping messages reset it to now.
   */
  private val lastPing = MutableStateFlow(Instant.DISTANT_PAST)

  internal val clientState = clientStateMachine()

  private val clients = mutableListOf<GatewayMessageSender>()

  private val _connectivityIssuesNotifier = MutableSharedFlow<Any>()
  private val connectivityIssuesNotifier = _connectivityIssuesNotifier.asSharedFlow()

  private var clientCapabilities: ClientToGtwMessage.ClientCapabilities =
    ClientToGtwMessage.ClientCapabilities(false)

  init {
    coroutineScope.launch {
      clientState.state.collectLatest { state ->
        Logger.info("Client handle $id is now in $state")
        when (state) {
          JBClientState.AwaitingConnection -> Unit
          JBClientState.LaunchPending -> launchVersionedProcess()
          is JBClientState.LegacyRestart -> Unit
          JBClientState.AwaitingSelfRestart -> Unit
          is JBClientState.Connected -> {
            // Suspends until both children end, which happens when collectLatest cancels them on
            // the next state change.
            coroutineScope {
              launch {
                lastPing.collectLatest { lastPingValue ->
                  while (clock.now() - lastPingValue < timeout) delay(pingCheckInterval)
                  Logger.info("Closing client handle for $id because of a timeout of $timeout")
                  clientState.process(JBClientEvent.Termination(false))
                }
              }
              launch { connectionStateMessage.collect { msg -> sendMessage(msg) } }
            }
          }
          is JBClientState.Terminated -> {
            // Runs before GatewayClose is sent to the counterpart.
            onTermination()
            // Tell counterpart to close gracefully
            if (!state.fromClient) sendMessage(GtwToClientMessage.GatewayClose)
          }
        }
      }
    }
  }

  private fun launchVersionedProcess() {
    // SNAPSHOT builds are never launched; the log gives the local agent URI so the client can be
    // connected by hand.
    if (version.build.value.contains("SNAPSHOT")) {
      Logger.info("Not launching SNAPSHOT client for. Connect manually link $localAgentUri")
    } else {
      launchProcess()
    }
  }

  override fun receive(message: ClientToGtwMessage) {
    if (message != ClientToGtwMessage.Ping) {
      Logger.info("Received message from client $id: $message")
    }

    when (message) {
      ClientToGtwMessage.ClientAsksLogs -> sendMessage(GtwToClientMessage.GatewayLogs(logPath.toString()))

      ClientToGtwMessage.ClientClosing -> clientState.process(JBClientEvent.Termination(true))

      ClientToGtwMessage.ClientRestart -> {
        clientState.process(JBClientEvent.RequestedRestart(true))
        sendMessage(GtwToClientMessage.RestartReady)
      }

      ClientToGtwMessage.ClientSelfRestart -> clientState.process(JBClientEvent.SelfRestartNotification)

      ClientToGtwMessage.Ping -> lastPing.update { clock.now() }

      is ClientToGtwMessage.ProjectOpenFailed -> {
        // Exit codes 181, 178 and 177 lead to a GatewayReconnecting notice to the senders; any
        // other code, such as 1, closes the handle.
        val isExitCodeRetryable =
          message.exitCode == 181 || message.exitCode == 178 || message.exitCode == 177
        Logger.info("Client with uid=$id failed to open a project with exit code: ${message.exitCode}, retryable: $isExitCodeRetryable")

        if (isExitCodeRetryable) {
          // emit can suspend, so it runs in a new coroutine because receive itself does not
          // suspend.
          coroutineScope.launch {
            notifyReconnect()
          }
        } else {
          close()
        }
      }

      is ClientToGtwMessage.ClientCapabilities -> {
        clientCapabilities = message
        Logger.info("Client $id notified of capabilities: $message")
        // The PID is handled only when the Connected state expects one; ReceivedClientPid is
        // processed even when the PID is zero or negative, which only logs a warning.
        if (clientState.state.value.let { it is JBClientState.Connected && it.expectingPid }) {
          clientState.process(JBClientEvent.ReceivedClientPid)
          if (message.clientPid <= 0L) {
            Logger.warn("Expecting client PID, but none was received")
          } else {
            // When the watched process exits, the callback feeds ProcessTerminated into the state
            // machine.
            val attached = processRunner.onProcessTermination(message.clientPid, ::processTerminationCallback)
            if (!attached) {
              Logger.error("Client sent us a PID, but we couldn't watch it for terminaiton; expect issues!")
            }
          }
        }
      }
    }
  }

  override fun connected(client: GatewayMessageSender) {
    // Refreshed first so the watchdog measures from this connection rather than from an older
    // ping.
    lastPing.update { clock.now() }
    // First out the updated GW toolbox capabilities
    client.send(toolboxCapabilities)
    // If the handle is already Connected, the sender's connected coroutine starts at once; the
    // sender is then added to clients and NewConnection is processed.
    if (clientState.state.value is JBClientState.Connected) {
      coroutineScope.launch {
        client.connectedCoroutine(this@JBClientConnectionHandleImpl)
      }
    }
    clients.add(client)
    clientState.process(JBClientEvent.NewConnection)
  }

  override fun disconnected(client: GatewayMessageSender) {
    clients.remove(client)
  }

  // Note this will trigger asychronously a "terminated" state
  fun close() {
    Logger.info("Client handle for $id explicitly closed")
    clientState.process(JBClientEvent.Termination(false))
  }

  private fun launchProcess() {
    coroutineScope.launch {
      val (_, launchFlow) = clientManager.launch(version, localAgentUri) { processTerminationCallback() }
      launchFlow.collect { launchState -> Logger.info("Client handle $id launch state: $launchState") }
    }
  }

  /**
   * Shared by the launcher's exit callback and the PID watcher.
   */
  private fun processTerminationCallback() { clientState.process(JBClientEvent.ProcessTerminated) }

  suspend fun notifyReconnect() { connectionStateMessage.emit(GtwToClientMessage.GatewayReconnecting) }

  override suspend fun awaitClose() {
    // Returns as soon as a Terminated state is seen, immediately if the current state already is
    // one.
    clientState.state.first { it is JBClientState.Terminated }
  }

  private fun sendMessage(msg: GtwToClientMessage) {
    Logger.info("Sending message to client $id: $msg")

    // Goes to every sender attached at this moment; with none attached, the message reaches no
    // one.
    clients.forEach { it.send(msg) }
  }

  override fun toString(): String = "ClientConnectionHandleImpl(id=$id)"

  companion object {
    /**
     * Gap between watchdog checks, so a timeout is noticed up to five seconds after it expires.
     */
    private val pingCheckInterval = 5.toDuration(DurationUnit.SECONDS)
    private val toolboxCapabilities = GtwToClientMessage.GatewayCapabilities(true)

  }
}
