/*
 * Keeps the list of directories used to look up executables. The list starts from the process
 * PATH, and a lazy job later puts directories read from a login shell in front of it. The job
 * starts when awaitInitialization is first called or after the delay in scheduleInit, whichever
 * comes first, and it runs once. Executable lookup walks the current list in order, adding
 * Windows-style extensions on non-Unix systems.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.app.os.Os
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import com.jetbrains.toolbox.StandardPaths
import java.nio.file.InvalidPathException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger

class ShellEnvironmentImpl(
    private val coroutineScope: CoroutineScope,
    private val loginShellPath: suspend () -> List<Path> = {
        when {
            Os.isMac -> readLoginShellPath() // probe login shell only on macOs
            else -> emptyList()
        }
    },
    processPath: String = System.getenv("PATH") ?: "",
) : ShellEnvironment {
    // Volatile because the init job replaces the list on an IO thread while lookups may read it
    // from other threads.
    @Volatile
    override var path: List<Path> = split(processPath)
        private set

    // Login-shell entries come first and distinct keeps the first copy, so login [/a,/b] plus
    // process [/b,/c] gives [/a,/b,/c].
    private val initJob: Job = coroutineScope.launch(start = CoroutineStart.LAZY, context = Dispatchers.IO) {
        path = (loginShellPath() + path).distinct()
    }

    private val pathExtensions: List<String> = System.getenv("PATHEXT")?.split(pathSeparator)?.map { it.trim() }
        ?: listOf(".com", ".exe", ".bat", ".cmd")

    override val pathString: String get() = path.joinToString(pathSeparator) { it.toString() }

    override suspend fun awaitInitialization() = initJob.join()

    // Does not block the caller, and it does not delay a caller that awaits initialization
    // directly.
    fun scheduleInit() {
        coroutineScope.launch {
            delay(5.seconds)
            awaitInitialization()
        }
    }

    override fun findExecutable(executable: String): Path? {
        val executablePath = Path.of(executable)
        // An absolute path, or one relative to the working directory that already exists, is
        // returned without searching.
        if (Files.exists(executablePath)) return executablePath

        // Returns the first existing candidate in directory order, or null when no candidate
        // exists.
        return path.asSequence()
            .flatMap { candidatesIn(it, executable) }
            .firstOrNull { Files.exists(it) }
    }

    private fun candidatesIn(directory: Path, executable: String): Sequence<Path> {
        if (Os.isUnix) {
            val plain = directory.resolve(executable)
            return sequenceOf(plain)
        }

        // For "git" in C:\bin this yields C:\bin\git.com, git.exe, git.bat and git.cmd, then
        // C:\bin\git.
        val withExt = pathExtensions.asSequence()
            .map { ext -> directory.resolve(executable + ext) }
        val bareExe = directory.resolve(executable) // also the file as-is (in case of it has an ext)
        return withExt + bareExe
    }
}

internal val pathSeparator = if (Os.isWindows) ";" else ":"

internal suspend fun readLoginShellPath(): List<Path> = coroutineScope {
    val shell = System.getenv("SHELL") ?: "bash"
    Logger.info("Reading PATH from login shell '$shell'.")
    val pb = ProcessBuilder()
    // A login, interactive shell loads the user's profile files, so the printed PATH includes what
    // they add.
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
            // Closing stdin means a shell that reads input gets end-of-file.
            process.outputStream.close()
            val reader = async(Dispatchers.IO) {
                process.inputStream.reader().readLines()
            }
            val lines = try {
                // A timeout throws, and the outer catch turns that into an empty list.
                withTimeout(60.seconds) {
                    reader.await()
                }
            } finally {
                reader.cancel()
            }
            return@coroutineScope lines.asSequence()
                .filterNot { it.isBlank() }
                .flatMap { split(it).asSequence() }
                .filter { Files.exists(it) }
                .toList()
        } finally {
            // Runs on success too, so a shell that stays alive after printing does not linger.
            process.destroyForcibly()
        }
    } catch (e: Exception) {
        Logger.warn(e, "Failed to read PATH from login shell '$shell'.")
        return@coroutineScope emptyList()
    }
}

/**
 * Entries are trimmed, and any entry that fails to parse is logged and dropped instead of failing
 * the whole split.
 */
internal fun split(value: String): List<Path> =
    value.split(pathSeparator).map { it.trim() }.mapNotNull {
        try {
            Path.of(it)
        } catch (e: InvalidPathException) {
            Logger.warn("Failed to parse path '$it', ignoring it. ${e::class.simpleName}: ${e.message}")
            null
        }
    }
