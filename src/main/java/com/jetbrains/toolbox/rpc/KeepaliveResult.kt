package com.jetbrains.toolbox.rpc

import kotlin.time.Instant

/**
 * What the client's keepalive check found: the server pings in time, or its last ping (none when
 * [Timeout.lastPing] is null) is too old.
 */
sealed interface KeepaliveResult {
  data object NoProblem : KeepaliveResult

  data class Timeout(val lastPing: Instant?) : KeepaliveResult
}
