/*
 * Runs the macOS open tool with -b, a bundle id and a file, and turns how it ends into a
 * MacOpenResult. Stdout is discarded, stdin is closed at once, and stderr is read on the IO
 * dispatcher while the process runs. Exit code 0 gives Accepted. A nonzero exit gives Rejected,
 * carrying the trimmed stderr text. If the process does not finish within the timeout, the result
 * is a timed-out Rejected. stopProcess runs in the finally block on every path.
 */
package com.jetbrains.toolbox.interop.terminal

import java.io.IOException
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await

internal class MacOpenCommand(
    private val executable: Path = Path.of("/usr/bin/open"),
    private val timeout: Duration = 10.toDuration(DurationUnit.SECONDS),
) {
    suspend fun open(applicationBundleId: String, file: Path): MacOpenResult = coroutineScope {
        val process = ProcessBuilder(
            executable.toString(),
            "-b",
            applicationBundleId,
            file.toString(),
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Nothing is ever written to the child, so closing stdin gives it end of input right away.
        process.outputStream.close()

        // stderr is drained in parallel so the process cannot block on a full pipe
        val stderr = async(Dispatchers.IO) {
            try {
                process.errorStream.bufferedReader().use { it.readText() }
            } catch (_: IOException) {
                ""
            }
        }

        try {
            // The exit and the stderr text must both arrive within the timeout (10 s by default).
            // A null result falls through to the timed-out Rejected.
            withTimeoutOrNull(timeout) {
                process.onExit().await() to stderr.await()
            }?.let { (exited, error) ->
                if (exited.exitValue() == 0) {
                    MacOpenResult.Accepted
                } else {
                    // Empty or blank stderr becomes the generic message. Otherwise the trimmed
                    // stderr text becomes the exception message.
                    MacOpenResult.Rejected(
                        IOException(error.trim().ifEmpty { "The open command rejected the application launch." })
                    )
                }
            } ?: MacOpenResult.Rejected(IOException("The open command timed out after $timeout."))
        } finally {
            // Runs after success, failure, timeout or cancellation, so a child that is still
            // running gets killed.
            stopProcess(process)
        }
    }

    private fun stopProcess(process: Process) {
        if (process.isAlive) {
            process.destroyForcibly()
        }

        try {
            // Closed here because the reader may not have reached its own close, for example after
            // a timeout; errors from close are ignored.
            process.errorStream.close()
        } catch (_: IOException) {
        }
    }
}
