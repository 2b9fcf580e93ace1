package com.jetbrains.toolbox.rpc

import java.io.BufferedReader
import java.io.OutputStream
import java.io.Writer
import kotlinx.coroutines.flow.StateFlow

/**
 * The two streams of a remote agent (or of a client, on the agent's side) with the name of the
 * other end. The handshake and then the RPC messages run over [reader] and [writer]; [output] is
 * the raw stream under [writer], for bytes that precede the handshake.
 */
interface RemoteToolboxProcess {
  val address: String
  val reader: BufferedReader
  val writer: Writer
  val output: OutputStream

  /**
   * The bytes moved over the streams so far.
   */
  val transportStats: StateFlow<TransportStatistics>
}
