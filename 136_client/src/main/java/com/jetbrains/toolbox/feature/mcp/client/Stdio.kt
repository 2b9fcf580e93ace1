/*
 * Starts an MCP server as a child process and connects an MCP client to it over the process's
 * stdin and stdout, while passing its stderr to a callback. connectStdio starts the process, then
 * launches a stderr publisher and an exit watcher before running connect on a transport built from
 * the process streams. When connect returns or throws, the watcher is cancelled and the process
 * destroyed.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.toolbox.ex.io.PersistentBuffer
import com.jetbrains.toolbox.shell.ShellEnvironment
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.future.asDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.io.Buffer
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

internal fun CoroutineScope.connectStdio(
    shellEnvironment: ShellEnvironment,
    client: Client,
    config: McpServerConfig.Stdio,
    connected: CompletableDeferred<in Unit>,
    errorOutput: suspend (PersistentBuffer) -> Unit,
) = launch {
    val process = try {
        startProcess(shellEnvironment, config)
    } catch (t: Throwable) {
        // Startup failures reach anyone waiting on connected as well as failing the launched job.
        connected.completeExceptionally(t)
        throw t
    }

    val errorPublisher = launch {
        for (out in collectStderr(process)) {
            errorOutput(out)
        }
    }

    // When the process exits, this child throws, which fails the enclosing job and so cancels the
    // connect call below.
    val closeOnExit = launch {
        process.onExit().asDeferred().await()
        // let the remaining stderr output be published before failing
        errorPublisher.join()
        throw IllegalStateException("Process exited unexpectedly: ${process.exitValue()}")
    }

    val transport = transport(process)
    try {
        connect(client, transport, connected)
    } finally {
        // Cancelling the watcher before destroy keeps the deliberate kill from being reported as
        // an unexpected exit.
        closeOnExit.cancel()
        process.destroy()
    }
}

private suspend fun startProcess(shellEnvironment: ShellEnvironment, config: McpServerConfig.Stdio): Process {
    shellEnvironment.awaitInitialization()

    val command = shellEnvironment
        .findExecutable(config.command)
        ?.toString()
        ?: throw IOException("Cannot find shell executable: ${config.command}")

    val builder = ProcessBuilder(listOf(command) + config.args).apply {
        config.workingDirectory?.let {
            directory(File(it))
        }
        environment().putAll(config.env)
        // PATH is set after config.env, so the shell's path replaces any PATH given in the config.
        environment()["PATH"] = shellEnvironment.pathString
    }
    return withContext(Dispatchers.IO) {
        builder.start()
    }
}

private fun CoroutineScope.collectStderr(process: Process) =
    produce(Dispatchers.IO, capacity = Channel.CONFLATED) {
        var out = PersistentBuffer(10 * 1024)
        val buffer = Buffer()
        process.errorStream.asSource().use {
            while (true) {
                // A negative read count means stderr reached end of stream, which ends the loop
                // and closes the channel.
                if (it.readAtMostTo(buffer, out.maxSize.toLong()) < 0) break

                out = out.transferFrom(buffer)

                send(out)
            }
        }
    }

private fun transport(process: Process): Transport =
    StdioClientTransport(
        process.inputStream.asSource().buffered(),
        process.outputStream.asSink().buffered(),
    )
