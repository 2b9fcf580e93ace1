package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

/**
 * What happens to the link with one JetBrains Client instance (see [clientStateMachine]).
 */
sealed class JBClientEvent {
  /** A client instance connected. */
  data object NewConnection : JBClientEvent()

  /** The client process was launched. */
  data object ProcessLaunched : JBClientEvent()

  /** The client process ended. */
  data object ProcessTerminated : JBClientEvent()

  /** The join link changed. */
  data object JoinLinkUpdated : JBClientEvent()

  /** The client restarts itself. */
  data object SelfRestartNotification : JBClientEvent()

  /** The client reported the id of its process. */
  data object ReceivedClientPid : JBClientEvent()

  /** The link is to end; [fromClient] when the client asked for it. */
  data class Termination(val fromClient: Boolean) : JBClientEvent()

  /** The client asked for a restart; [shouldHandle] when this side does the restart. */
  data class RequestedRestart(val shouldHandle: Boolean) : JBClientEvent()
}
