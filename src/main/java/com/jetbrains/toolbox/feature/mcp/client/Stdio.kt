/*
 * Runs an MCP server as a child process and connects a client to it over the process's stdin and
 * stdout. connectStdio launches a coroutine that starts the process, wraps its streams in a stdio
 * transport and passes it to client.connect with the caller's deferred; a start failure fails that
 * deferred, and the process is destroyed once connect ends.
 */
package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.future.asDeferred
import kotlinx.coroutines.launch
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

fun CoroutineScope.connectStdio(
    client: Client,
    config: McpServerConfig.Stdio,
    connection: CompletableDeferred<in Unit>,
): Job = launch {
    val process = try {
        config.startProcess()
    } catch (t: Throwable) {
        connection.completeExceptionally(t)
        throw t
    }
    // Fails the connection job if the process terminates on its own
    val closeOnExit = launch {
        process.onExit().asDeferred().await()
        error("Process exited unexpectedly: ${process.exitValue()}")
    }
    val transport = process.transport()
    try {
        client.connect(transport, connection)
    } finally {
        // Cancelled before destroy, so killing the process here is not reported as an unexpected
        // exit.
        closeOnExit.cancel()
        process.destroy()
    }
}

private fun McpServerConfig.Stdio.startProcess(): Process {
    val builder = ProcessBuilder(command, *args.toTypedArray())
    workingDirectory?.let {
        builder.directory(File(it))
    }
    builder.environment().putAll(env)
    // Stderr is dropped so its unread pipe cannot fill and stall the server.
    builder.redirectError(ProcessBuilder.Redirect.DISCARD)
    return builder.start()
}

private fun Process.transport(): Transport {
    val input: Source = this.inputStream.asSource().buffered()
    val output: Sink = this.outputStream.asSink().buffered()
    return StdioClientTransport(input, output)
}
