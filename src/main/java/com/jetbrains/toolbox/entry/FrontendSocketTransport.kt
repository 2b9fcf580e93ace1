package com.jetbrains.toolbox.entry

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage

/**
 * The kRPC transport between the backend and the frontend process over a connected Unix domain
 * socket ([FrontendConstants][com.jetbrains.toolbox.frontend.FrontendConstants]). Each message is one
 * frame: its kind (0 text, 1 binary), its length (4 bytes, big-endian) and its bytes (text in UTF-8).
 * The transport's job ends, and the socket is closed, when the other side closes it or [close] is called.
 */
class FrontendSocketTransport(
  private val channel: SocketChannel,
  parentContext: CoroutineContext,
) : KrpcTransport {
  private val job = Job(parentContext[Job])
  override val coroutineContext: CoroutineContext = parentContext + job

  private val writeLock = Mutex()

  override suspend fun send(message: KrpcTransportMessage) {
    val (kind, bytes) = when (message) {
      is KrpcTransportMessage.StringMessage -> 0.toByte() to message.value.encodeToByteArray()
      is KrpcTransportMessage.BinaryMessage -> 1.toByte() to message.value
    }
    val frame = ByteBuffer.allocate(5 + bytes.size).put(kind).putInt(bytes.size).put(bytes).flip()
    writeLock.withLock {
      withContext(Dispatchers.IO) {
        while (frame.hasRemaining()) channel.write(frame)
      }
    }
  }

  override suspend fun receive(): KrpcTransportMessage = withContext(Dispatchers.IO) {
    val header = readFully(5)
    val kind = header.get()
    val bytes = readFully(header.getInt()).array()
    if (kind == 0.toByte()) KrpcTransportMessage.StringMessage(bytes.decodeToString()) else KrpcTransportMessage.BinaryMessage(bytes)
  }

  /** Closes the socket and ends the transport's job. */
  fun close() {
    channel.close()
    job.cancel()
  }

  private fun readFully(size: Int): ByteBuffer {
    val buffer = ByteBuffer.allocate(size)
    while (buffer.hasRemaining()) {
      val read = try {
        channel.read(buffer)
      } catch (e: Exception) {
        -1
      }
      if (read < 0) {
        close()
        throw ClosedReceiveChannelException("The frontend socket is closed")
      }
    }
    return buffer.flip()
  }
}
