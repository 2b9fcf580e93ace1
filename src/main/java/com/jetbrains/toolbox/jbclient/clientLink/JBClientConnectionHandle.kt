package com.jetbrains.toolbox.jbclient.clientLink

import java.net.URI

/**
 * The link with one JetBrains Client instance that joins a remote backend.
 */
interface JBClientConnectionHandle : ClientMessageReceiver {
  /** The link the client uses to join the backend. */
  val currentJoinLink: URI

  /** Brings the client's window to the front. */
  fun focusClient()

  /** Suspends until the link is over. */
  suspend fun awaitClose()
}
