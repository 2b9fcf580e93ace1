package com.jetbrains.toolbox.rpc

/**
 * What a transport has moved so far, counted in bytes of message text each way.
 */
data class TransportStatistics(
  val bytesSent: Long = 0,
  val bytesReceived: Long = 0,
)
