package com.jetbrains.toolbox.shell

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StandardPaths
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger

internal val pathSeparator = if (Os.isWindows) ";" else ":"

internal suspend fun readLoginShellPath(): List<Path> = coroutineScope {
    val shell = System.getenv("SHELL") ?: "bash"
    Logger.info("Reading PATH from login shell '$shell'.")
    val pb = ProcessBuilder()
    // -l and -i make the shell load its login and interactive startup files.
    val args = arrayOf(shell, "-l", "-i", "-c", "printenv PATH")
    pb.command(*args)
    pb.directory(StandardPaths.home.toFile())
    pb.redirectError(ProcessBuilder.Redirect.DISCARD)
    pb.redirectInput(ProcessBuilder.Redirect.PIPE)
    pb.environment()["DISABLE_AUTO_UPDATE"] = "true"
    pb.environment()["INTELLIJ_ENVIRONMENT_READER"] = "true"
    try {
        val process = pb.start()
        try {
            // Closing stdin gives the interactive shell end-of-input, so it cannot sit waiting for
            // keyboard input.
            process.outputStream.close()
            val reader = async(Dispatchers.IO) {
                process.inputStream.reader().readLines()
            }
            val lines = try {
                withTimeout(60.seconds) {
                    reader.await()
                }
            } finally {
                // Cancelled so coroutineScope does not wait on the reader after a timeout; the
                // blocking read ends once the process is destroyed.
                reader.cancel()
            }
            // Blank lines and paths that do not exist are dropped.
            return@coroutineScope lines.asSequence()
                .filterNot { it.isBlank() }
                .flatMap { split(it).asSequence() }
                .filter { Files.exists(it) }
                .toList()
        } finally {
            process.destroyForcibly()
        }
    } catch (e: Exception) {
        // Any failure, including the 60-second timeout, yields an empty list instead of throwing.
        Logger.warn(e, "Failed to read PATH from login shell '$shell'.")
        return@coroutineScope emptyList()
    }
}

internal fun split(value: String): List<Path> =
    value.split(pathSeparator).map { it.trim() }.mapNotNull {
        try {
            Path.of(it)
        } catch (e: InvalidPathException) {
            Logger.warn("Failed to parse path '$it', ignoring it. ${e::class.simpleName}: ${e.message}")
            null
        }
    }
