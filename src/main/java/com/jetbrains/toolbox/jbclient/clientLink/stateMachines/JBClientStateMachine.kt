package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent.JoinLinkUpdated
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent.NewConnection
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent.ProcessLaunched
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent.ProcessTerminated
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent.ReceivedClientPid
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent.RequestedRestart
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent.SelfRestartNotification
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent.Termination

/**
 * Starts in LaunchPending; each state below reacts only to the events it lists.
 */
fun clientStateMachine(): StateMachine<JBClientState, JBClientEvent, JBClientEvent, JBClientEvent> =
  StateMachine.Builder<JBClientState, JBClientEvent, JBClientEvent, JBClientEvent>(JBClientState.LaunchPending, JBClientEvent::class).apply {
  state<JBClientState.AwaitingConnection> {
    // Handle a connection from a client instance.
    on<NewConnection> { JBClientState.Connected(false) }

    // The client process terminated, so it is not expected to connect anymore.
    on<ProcessTerminated> { JBClientState.Terminated(true) }

    // Termination requested; remember whether it came from the client.
    on<Termination> { JBClientState.Terminated(it.fromClient) }

    // A join link update doesn't change the state.
    on<JoinLinkUpdated> { this }
  }

  // A client may connect before ProcessLaunched arrives, so both events are accepted here.
  state<JBClientState.LaunchPending> {
    // Handle a connection from a client instance.
    on<NewConnection> { JBClientState.Connected(false) }

    // The process have been launched, so we wait for a connection from a client.
    on<ProcessLaunched> { JBClientState.AwaitingConnection }

    // Termination requested; remember whether it came from the client.
    on<Termination> { JBClientState.Terminated(it.fromClient) }

    // A join link update doesn't change the state.
    on<JoinLinkUpdated> { this }
  }

  // The old process exiting is expected during a self restart, so only a new connection or a
  // non-client termination leaves this state.
  state<JBClientState.AwaitingSelfRestart> {
    // Receiving a new connection is a successful relaunch called self restart.
    on<NewConnection> { JBClientState.Connected(true) }

    // The process is restarting. Nothing to do.
    on<ProcessTerminated> { this }

    // A join link update doesn't change the state.
    on<JoinLinkUpdated> { this }

    // A termination from the client is part of the restart; any other termination ends it.
    on<Termination> { if (it.fromClient) this else JBClientState.Terminated(false) }
  }

  // The new link and the process termination may arrive in either order; each clears its own flag.
  state<JBClientState.LegacyRestart> {
    // Check if we received both a termination and needs new link.
    on<JoinLinkUpdated> {
      // Example: from (needsNewLink = true, needsProcessTermination = true), JoinLinkUpdated gives
      // (false, true), then ProcessTerminated gives LaunchPending.
      if (needsProcessTermination) JBClientState.LegacyRestart(needsNewLink = false, needsProcessTermination = true)
      else JBClientState.LaunchPending
    }

    // Check if we received both a termination and needs new link.
    on<ProcessTerminated> {
      // Once no new link is pending, termination completes the restart and relaunch begins.
      if (needsNewLink) JBClientState.LegacyRestart(needsNewLink = true, needsProcessTermination = false)
      else JBClientState.LaunchPending
    }

    // A termination from the client is part of the restart; any other termination ends it.
    on<Termination> { if (it.fromClient) this else JBClientState.Terminated(false) }
  }

  state<JBClientState.Connected> {
    // A restart request is either handled here (waiting for a new link and the process to terminate) or left to the client.
    on<RequestedRestart> {
      // Both conditions start as pending, so neither event alone finishes the restart.
      if (it.shouldHandle) JBClientState.LegacyRestart(needsProcessTermination = true, needsNewLink = true)
      else JBClientState.AwaitingConnection
    }

    // A repeated connection while connected is ignored.
    on<NewConnection> { this }

    // A join link update doesn't change the state.
    on<JoinLinkUpdated> { this }

    // If there's a request for self restart from the client then keep the client alive until we receive new connection from it.
    on<SelfRestartNotification> { JBClientState.AwaitingSelfRestart }

    // Termination requested; remember whether it came from the client.
    on<Termination> { JBClientState.Terminated(it.fromClient) }

    // The client process terminated.
    on<ProcessTerminated> { JBClientState.Terminated(true) }

    // Once the expected client pid arrives, stop expecting it.
    on<ReceivedClientPid> {
      // Connected(true) is only entered from AwaitingSelfRestart, so the pid is expected only
      // after a self restart; later pids are ignored.
      if (expectingPid) JBClientState.Connected(false)
      else this
    }
  }

  state<JBClientState.Terminated> {
    // Already terminated, nothing to do.
    on<Termination> { this }

    // Already terminated, nothing to do.
    on<ProcessTerminated> { this }
  }
}.build()
