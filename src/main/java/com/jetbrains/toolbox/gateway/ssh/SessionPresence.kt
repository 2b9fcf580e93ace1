/*
 * Reports whether a session id is a key in the map.
 */
package com.jetbrains.toolbox.gateway.ssh

internal fun <S> containsSession(sessions: Map<String, S>, sessionId: String): Boolean =
  sessionId in sessions
