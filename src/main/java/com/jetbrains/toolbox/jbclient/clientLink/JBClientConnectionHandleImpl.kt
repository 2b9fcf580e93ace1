/*
 * Tracks one thin client's link to a backend: it fans gateway messages out to every attached
 * sender and turns client messages into events for a state machine. Senders are added by connected
 * and removed by disconnected, and receive maps each ClientToGtwMessage to an event or a reply
 * sent through sendMessage. A child job hosts a ping watchdog that runs only while the state is
 * Connected and terminates the client when pings stop for longer than timeout. Join-link and
 * reconnect notices pass through connectionStateMessage, which replays the latest notice to new
 * subscribers. When the handle's job ends, GatewayClose is sent to the remaining senders.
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
import kotlin.time.TimeSource
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

import okio.Path

import org.tinylog.kotlin.Logger

class JBClientConnectionHandleImpl internal constructor(
  internal val id: String,
  private val localAgentUri: URI,
  backendConnectionUri: URI,
  val version: ToolCounterpart.IntelliJToolCounterpart,
  private val clientManager: JBClientManager,
  globalCoroutineScope: CoroutineScope,
  internal val timeout: Duration,
  private val clock: TimeSource,
  private val processRunner: ProcessRunner,
  private val logPath: Path
) : JBClientConnectionHandle {
  /**
   * The new Job is a child of the global job, so cancelling the parent ends this handle, while
   * cancelling this scope leaves the parent running.
   */
  private val coroutineScope = CoroutineScope(globalCoroutineScope.coroutineContext + Job(globalCoroutineScope.coroutineContext.job))
  private var backendConnectionUri = backendConnectionUri
  /**
   * replay = 1 gives a late subscriber the most recent link notice at once, and the extra buffer
   * lets tryEmit succeed with no subscribers.
   */
  internal val connectionStateMessage = MutableSharedFlow<GtwToClientMessage>(replay = 1, extraBufferCapacity = 10)
    .apply {
      tryEmit(GtwToClientMessage.UpdateLink(backendConnectionUri.toString(), false))
    }
  /**
   * Starting infinitely far in the past makes elapsedNow exceed any finite timeout until a real
   * ping or connection refreshes the mark.
   */
  internal val lastPing = MutableStateFlow(clock.markNow() - Duration.INFINITE)
  internal val clientState = clientStateMachine()

  private val clients = mutableListOf<GatewayMessageSender>()

  init {
    // Runs however the job finishes, whether by close or by a cancelled parent, so GatewayClose
    // goes out in both cases.
    coroutineScope.coroutineContext.job.invokeOnCompletion {
      close()
    }
    coroutineScope.launch {
      try {
        // collectLatest cancels the previous state's watchdog on every state change, so pings are
        // checked only while Connected.
        clientState.state.collectLatest { state ->
          if (state is JBClientState.Connected) {
            kotlinx.coroutines.coroutineScope {
              launch {
                // Terminates the client once no ping arrived within the timeout
                lastPing.collectLatest { lastPingTime ->
                  while (lastPingTime.elapsedNow() < timeout) {
                    // A new ping restarts this loop through collectLatest. With a 30 s timeout and
                    // the last ping at t = 0, the timeout is seen between t = 30 s and t = 35 s.
                    delay(pingCheckInterval)
                  }
                  Logger.info("Closing client handle for $id because of a timeout of $timeout")
                  clientState.process(JBClientEvent.Termination(false))
                }
              }
            }
          }
        }
      } finally {
        // The collection never ends by itself, so this runs only on cancellation.
        sendMessage(GtwToClientMessage.GatewayClose)
      }
    }
  }

  /**
   * Replaced by each ClientCapabilities message the client sends.
   */
  private var clientCapabilities = ClientToGtwMessage.ClientCapabilities(false)

  companion object {
    internal val pingCheckInterval = 5.toDuration(DurationUnit.SECONDS)

    // Sent first to every sender in connected, before any other message.
    private val toolboxCapabilities = GtwToClientMessage.GatewayCapabilities(true)
  }

  override val currentJoinLink
    get() = backendConnectionUri

  internal fun launchVersionedProcess() {
    // Builds whose value contains SNAPSHOT are not started; only the local agent link is logged.
    if ("SNAPSHOT" in version.build.value) {
      Logger.info("Not launching SNAPSHOT client for. Connect manually link $localAgentUri")
    } else {
      launchProcess()
    }
  }

  override fun receive(message: ClientToGtwMessage) {
    // Pings arrive often, so they are not logged.
    if (message != ClientToGtwMessage.Ping) Logger.info("Received message from client $id: $message")
    when (message) {
      ClientToGtwMessage.ClientAsksLogs -> {
        sendMessage(GtwToClientMessage.GatewayLogs(logPath.toString()))
      }

      ClientToGtwMessage.ClientClosing -> {
        clientState.process(JBClientEvent.Termination(true))
      }

      ClientToGtwMessage.ClientRestart -> {
        // The state machine sees the restart request before RestartReady reaches the senders.
        clientState.process(JBClientEvent.RequestedRestart(true))
        sendMessage(GtwToClientMessage.RestartReady)
      }

      ClientToGtwMessage.ClientSelfRestart -> {
        clientState.process(JBClientEvent.SelfRestartNotification)
      }

      ClientToGtwMessage.Ping -> {
        lastPing.update { clock.markNow() }
      }

      is ClientToGtwMessage.ProjectOpenFailed -> {
        // Only these three exit codes count as retryable. They trigger an asynchronous reconnect
        // notice, and any other code closes the handle.
        val isExitCodeRetryable = message.exitCode == 181 || message.exitCode == 178 || message.exitCode == 177
        Logger.info("Client with uid=$id failed to open a project with exit code: ${message.exitCode}, retryable: $isExitCodeRetryable")
        if (isExitCodeRetryable) {
          coroutineScope.launch { notifyReconnect() }
        } else {
          close()
        }
      }

      is ClientToGtwMessage.ClientCapabilities -> {
        clientCapabilities = message
        Logger.info("Client $id notified of capabilities: $message")
        val state = clientState.state.value
        // ReceivedClientPid is processed even when the reported PID is not positive, so the state
        // stops expecting a PID either way.
        if (state is JBClientState.Connected && state.expectingPid) {
          clientState.process(JBClientEvent.ReceivedClientPid)
          if (message.clientPid <= 0) {
            Logger.warn("Expecting client PID, but none was received")
          } else {
            // Returns whether a watch was attached. On exit, processTerminationCallback feeds
            // ProcessTerminated into the state machine.
            val attached = processRunner.onProcessTermination(message.clientPid, this::processTerminationCallback)
            if (!attached) Logger.error("Client sent us a PID, but we couldn't watch it for terminaiton; expect issues!")
          }
        }
      }
    }
  }

  override fun connected(client: GatewayMessageSender) {
    // Refreshing the ping mark before NewConnection keeps the watchdog from firing at once on the
    // stale initial mark.
    lastPing.update { clock.markNow() }
    client.send(toolboxCapabilities)
    // The relay is started only if the state is already Connected. It first replays the latest
    // link notice and then lasts until the handle's scope is cancelled.
    if (clientState.state.value is JBClientState.Connected) coroutineScope.launch { connectionStateMessage.collect { client.send(it) } }
    clients.add(client)
    clientState.process(JBClientEvent.NewConnection)
  }

  override fun disconnected(client: GatewayMessageSender) {
    clients.remove(client)
  }

  /**
   * A client-initiated close skips GatewayClose, since the client is already leaving.
   */
  internal fun close(fromClient: Boolean) {
    if (!fromClient) {
      Logger.info("Client handle for $id explicitly closed")
      sendMessage(GtwToClientMessage.GatewayClose)
    }
    coroutineScope.cancel()
  }

  fun close() = close(false)

  /**
   * Updates the join link and passes it on to the connected clients;
   * the state machine is only notified when the link actually changed.
   */
  suspend fun updateJoinLink(link: URI, reconnectIfConnected: Boolean) {
    // The change check runs before the field is overwritten. The notice is emitted even for an
    // unchanged link, but JoinLinkUpdated is raised only on a change.
    val changed = link != backendConnectionUri
    backendConnectionUri = link
    connectionStateMessage.emit(GtwToClientMessage.UpdateLink(link.toString(), reconnectIfConnected))
    if (changed) clientState.process(JBClientEvent.JoinLinkUpdated)
  }

  private fun launchProcess() {
    coroutineScope.launch {
      // Only the launch-stage flow in the pair's second element is used. A Finished stage with a
      // true result becomes ProcessLaunched, and a false result becomes Termination(false).
      clientManager.launch(version, localAgentUri, processTerminationAction = this@JBClientConnectionHandleImpl::processTerminationCallback).second.collect {
        if (it is JBClientManager.JBClientLaunchStage.Finished) {
          if (it.result) clientState.process(JBClientEvent.ProcessLaunched)
          else clientState.process(JBClientEvent.Termination(false))
        }
      }
    }
  }

  internal fun processTerminationCallback() {
    clientState.process(JBClientEvent.ProcessTerminated)
  }

  suspend fun notifyReconnect() {
    connectionStateMessage.emit(GtwToClientMessage.GatewayReconnecting)
  }

  override suspend fun awaitClose() {
    // Returns at once if the state is already Terminated.
    clientState.state.first { it is JBClientState.Terminated }
  }

  override fun focusClient() {
    sendMessage(GtwToClientMessage.RequestWindowFocus)
  }

  internal fun sendMessage(msg: GtwToClientMessage) {
    Logger.info("Sending message to client $id: $msg")
    // With no senders attached, the message is dropped and not queued.
    clients.forEach { it.send(msg) }
  }

  override fun toString(): String = "ClientConnectionHandleImpl(id=$id)"
}
