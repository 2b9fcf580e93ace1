/*
 * Runs an MCP server as a child process and gives the caller a transport over the server's stdin
 * and stdout. A sibling coroutine watches for the process exiting and fails the scope if it does.
 * Once the block ends, whether normally or by failure, the transport is closed and the process
 * destroyed.
 */
package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.asDeferred
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

suspend fun withStdioTransport(config: McpServerConfig.Stdio, block: suspend CoroutineScope.(Transport) -> Unit) {
  return coroutineScope {
    val process = startProcess(config)
    // Fails the surrounding scope if the server process exits while still in use
    val closeOnExit = launch {
      process.onExit().asDeferred().await()
      throw IllegalStateException("Process exited unexpectedly: ${process.exitValue()}")
    }
    try {
      transport(process).let { transport ->
        try {
          coroutineScope { block(transport) }
        } finally {
          // NonCancellable lets the close run even while the scope is being cancelled, for example
          // after the exit watcher throws.
          withContext(NonCancellable) { transport.close() }
        }
      }
    } catch (e: Throwable) {
      closeOnExit.cancel()
      process.destroy()
      throw e
    }
    // The watcher is cancelled before the deliberate destroy, so that exit does not raise the
    // unexpected-exit error.
    closeOnExit.cancel()
    process.destroy()
  }
}

private fun startProcess(config: McpServerConfig.Stdio): Process =
  ProcessBuilder(config.command, *(config.args.toTypedArray())).apply {
    // These entries are added on top of the inherited environment and replace any existing value
    // under the same key.
    environment().putAll(config.env)
    redirectError(ProcessBuilder.Redirect.DISCARD)
  }.start()

private fun transport(process: Process): Transport {
  // The process's inputStream is the server's stdout, and its outputStream is the server's stdin.
  val input = process.inputStream.asSource().buffered()
  val output = process.outputStream.asSink().buffered()
  return StdioClientTransport(input, output)
}
