package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

/**
 * Where the link with one JetBrains Client instance stands (see [clientStateMachine]).
 */
sealed class JBClientState {
  /** The client process is to be launched and hasn't connected yet. */
  data object LaunchPending : JBClientState()

  /** The client process runs and is expected to connect. */
  data object AwaitingConnection : JBClientState()

  /** The client announced that it restarts itself and is expected to connect again. */
  data object AwaitingSelfRestart : JBClientState()

  /** A restart handled here: it waits for a new join link and for the old process to end. */
  data class LegacyRestart(val needsNewLink: Boolean, val needsProcessTermination: Boolean) : JBClientState()

  /** A client is connected; after a self restart it is [expectingPid] until it reports its process. */
  data class Connected(val expectingPid: Boolean) : JBClientState()

  /** The link is over; [fromClient] when the client side ended it. */
  data class Terminated(val fromClient: Boolean) : JBClientState()
}
