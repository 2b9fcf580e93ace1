/*
 * Turns an AgentConnection's byte streams into the process the RPC client reads from and writes
 * to. Both raw streams are wrapped in filter streams that add to a single shared
 * TransportStatistics flow. The text reader and writer are built on top of these wrappers, so text
 * traffic is counted too, as encoded bytes. Counters change only through StateFlow.update, which
 * retries on contention, so a reading thread and a writing thread never lose each other's
 * increments.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.TransportStatistics
import java.io.BufferedReader
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.OutputStream
import java.io.Writer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The agent's streams as the RPC client's process, named by [devEnvironmentId]; every byte read or
 * written is counted in [RemoteToolboxProcess.transportStats].
 */
fun AgentConnection.toRemoteToolboxProcess(devEnvironmentId: String): RemoteToolboxProcess {
  // Starts from default statistics; the input and output wrappers both add to this one flow.
  val stats = MutableStateFlow(TransportStatistics())
  val countedInput = object : FilterInputStream(input) {
    // read() returns -1 at end of stream, so only a real byte adds 1.
    override fun read(): Int = super.read().also { if (it >= 0) stats.update { s -> s.copy(bytesReceived = s.bytesReceived + 1) } }

    // Adds the count actually read, not the size requested: asking for 512 bytes and getting 200
    // adds 200. A result of -1 (end of stream) or 0 adds nothing.
    override fun read(b: ByteArray, off: Int, len: Int): Int =
      super.read(b, off, len).also { n -> if (n > 0) stats.update { s -> s.copy(bytesReceived = s.bytesReceived + n) } }
  }
  val countedOutput = object : FilterOutputStream(output) {
    // A write that throws is never counted, because counting happens only after the delegate
    // returns.
    override fun write(b: Int) {
      out.write(b)
      stats.update { s -> s.copy(bytesSent = s.bytesSent + 1) }
    }

    // Overridden because FilterOutputStream's own array write calls write(Int) once per byte.
    // Delegating straight to out passes the whole block in one call and counts len once.
    override fun write(b: ByteArray, off: Int, len: Int) {
      out.write(b, off, len)
      stats.update { s -> s.copy(bytesSent = s.bytesSent + len) }
    }
  }
  // Kotlin's writer() encodes as UTF-8, so "é" adds 2 to bytesSent. It also buffers, so bytesSent
  // rises only when the writer flushes into countedOutput.
  val processWriter = countedOutput.writer()
  return object : RemoteToolboxProcess {
    override val address: String = devEnvironmentId
    // Also UTF-8. The buffered reader reads ahead in blocks, so bytesReceived can run ahead of the
    // characters consumed.
    override val reader: BufferedReader = countedInput.bufferedReader()
    override val writer: Writer = processWriter
    // Raw writes through this stream are counted the same way as the writer's output.
    override val output: OutputStream = countedOutput
    override val transportStats: StateFlow<TransportStatistics> = stats
  }
}
