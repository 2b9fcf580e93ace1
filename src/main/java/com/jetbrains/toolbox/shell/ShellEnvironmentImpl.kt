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
    @Volatile
    override var path: List<Path> = split(processPath)
        private set

    // LAZY, so the shell probe runs only once something joins this job; until then path holds the
    // process PATH.
    private val initJob: Job = coroutineScope.launch(start = CoroutineStart.LAZY, context = Dispatchers.IO) {
        // Login shell entries come first, and distinct keeps the first occurrence, so they win
        // over the process PATH.
        path = (loginShellPath() + path).distinct()
    }

    private val pathExtensions: List<String> = System.getenv("PATHEXT")?.split(pathSeparator)?.map { it.trim() }
        ?: listOf(".com", ".exe", ".bat", ".cmd")

    override val pathString: String get() = path.joinToString(pathSeparator) { it.toString() }

    override suspend fun awaitInitialization() = initJob.join()

    fun scheduleInit() {
        coroutineScope.launch {
            // Starts the probe after five seconds; an earlier awaitInitialization call starts it
            // at once.
            delay(5.seconds)
            awaitInitialization()
        }
    }

    override fun findExecutable(executable: String): Path? {
        val executablePath = Path.of(executable)
        // An existing path, relative or absolute, is returned unchanged before any PATH lookup.
        if (Files.exists(executablePath)) return executablePath

        return path.asSequence()
            .flatMap { candidatesIn(it, executable) }
            .firstOrNull { Files.exists(it) }
    }

    private fun candidatesIn(directory: Path, executable: String): Sequence<Path> {
        if (Os.isUnix) {
            val plain = directory.resolve(executable)
            return sequenceOf(plain)
        }

        // Extension variants come before the bare name, in PATHEXT order: "git" tries git.com,
        // git.exe and so on first.
        val withExt = pathExtensions.asSequence()
            .map { ext -> directory.resolve(executable + ext) }
        val bareExe = directory.resolve(executable) // also the file as-is (in case of it has an ext)
        return withExt + bareExe
    }
}
