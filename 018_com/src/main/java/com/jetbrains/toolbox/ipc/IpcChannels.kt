package com.jetbrains.toolbox.ipc

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.delay

/**
 * Reads one message from this non-blocking channel into [buf] (cleared first) until the peer shuts
 * its output, and decodes it as UTF-8. Throws [IpcTimeoutException] when the message has not ended
 * within [timeout], and IOException when it does not fit in [buf].
 */
internal suspend fun SocketChannel.readUntilEof(buf: ByteBuffer, timeout: Duration, log: (String) -> Unit): String {
  buf.clear()
  val started = System.nanoTime()
  while (true) {
    val read = read(buf)
    if (read < 0) break
    if (read > 0) {
      log("read $read bytes")
      continue
    }
    if (!buf.hasRemaining()) throw IOException("IPC message is longer than ${buf.capacity()} bytes")
    if ((System.nanoTime() - started).nanoseconds > timeout) {
      throw IpcTimeoutException("No complete IPC message within $timeout")
    }
    delay(10.milliseconds)
  }
  buf.flip()
  val bytes = ByteArray(buf.remaining())
  buf.get(bytes)
  log("read a message of ${bytes.size} bytes")
  return bytes.decodeToString()
}

/** Writes what [buf] holds to this non-blocking channel, then shuts the output: the peer reads to its end. */
internal suspend fun SocketChannel.writeOnce(buf: ByteBuffer, log: (String) -> Unit) {
  while (buf.hasRemaining()) {
    val written = write(buf)
    if (written == 0) delay(10.milliseconds) else log("wrote $written bytes")
  }
  shutdownOutput()
}
