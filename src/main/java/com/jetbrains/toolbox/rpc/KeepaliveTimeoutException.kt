/*
 * Exception for a timed-out connection, reporting the last ping in epoch seconds.
 */
package com.jetbrains.toolbox.rpc

import kotlinx.datetime.Instant

internal class KeepaliveTimeoutException(lastPing: Instant?) : Exception("Connection timed out. Last ping: ${lastPing?.epochSeconds}")
