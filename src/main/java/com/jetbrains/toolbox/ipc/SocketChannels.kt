package com.jetbrains.toolbox.ipc

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay

/**
 * Writes what [buf] holds to this non-blocking channel, waiting while the socket cannot take more,
 * and then ends this side of the connection so the peer reads to its end.
 */
internal suspend fun SocketChannel.writeOnce(buf: ByteBuffer, log: (String) -> Unit) {
  log("writing ${buf.remaining()} bytes")
  while (buf.hasRemaining()) {
    if (write(buf) == 0) {
      delay(10.milliseconds)
    }
  }
  shutdownOutput()
  log("written")
}

/**
 * Reads this non-blocking channel into [buf] until the peer ends its side; the message as UTF-8.
 * A peer that neither sends nor ends within [timeout] gives an [IpcTimeoutException].
 */
internal suspend fun SocketChannel.readUntilEof(buf: ByteBuffer, timeout: Duration, log: (String) -> Unit): String {
  buf.clear()
  val started = TimeSource.Monotonic.markNow()
  while (true) {
    val read = read(buf)
    if (read < 0) break
    if (read == 0) {
      if (!buf.hasRemaining()) throw IpcRequestParseException("The message is longer than ${buf.capacity()} bytes")
      if (started.elapsedNow() > timeout) throw IpcTimeoutException("No answer in $timeout")
      delay(10.milliseconds)
    }
  }
  buf.flip()
  val message = Charsets.UTF_8.decode(buf).toString()
  log("read ${message.length} characters")
  return message
}
