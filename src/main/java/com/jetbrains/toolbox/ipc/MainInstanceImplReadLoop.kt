/*
 * Serves one accepted socket connection: it clears the shared buffer and runs a single handleOnce
 * exchange, then shuts down the channel's output, even when the exchange throws.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ToolboxApplication
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

private suspend fun MainInstanceImpl.handleConnection(buf: ByteBuffer, chan: SocketChannel, app: ToolboxApplication) {
  logger.trace { "Handling connection" }
  try {
    buf.clear()
    handleOnce(buf, chan, app)
  } finally {
    logger.trace { "Shutting down output" }
    chan.shutdownOutput()
  }
}
