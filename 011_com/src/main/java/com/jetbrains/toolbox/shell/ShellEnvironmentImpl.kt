/*
 * Keeps a list of PATH directories and looks up executables in it on behalf of the shell
 * environment interface. The list starts from the process PATH, split on ";" on Windows and ":"
 * elsewhere. On Mac, init() starts a delayed background job that runs the user's login shell,
 * reads its PATH and swaps in the new list. findExecutable reads whatever list is current, so
 * lookups made before that job finishes use the process PATH.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.OS as ToolboxOS
import java.lang.ProcessBuilder.Redirect
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class ShellEnvironmentImpl(
    systemPath: String = System.getenv("PATH") ?: "",
    pathExtensions: String? = System.getenv("PATHEXT"),
    private val shellType: String = System.getenv("SHELL") ?: "bash",
    private val processBuilder: ProcessBuilder = ProcessBuilder(),
    private val initialDelay: Duration = 5.seconds,
    internal val executionTimeout: Duration = 60.seconds,
    private val os: OS.Type,
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope
) : ShellEnvironment {

    /**
     * Volatile because the background job in init replaces this list while findExecutable may be
     * reading it on another thread.
     */
    @Volatile
    override var path: List<Path> = split(systemPath)
        private set

    /**
     * When PATHEXT is unset, Windows lookups fall back to the four listed extensions, tried in
     * that order.
     */
    private val pathExtensions = pathExtensions?.split(
        when (os) {
            OS.Type.Windows -> ";"
            else -> ":"
        }
    )?.map { it.trim() } ?: listOf(".com", ".exe", ".bat", ".cmd")

    companion object {

    }

    /**
     * Does nothing on other systems. If the shell call fails or times out, the process PATH stays
     * in place.
     */
    fun init() {
        if (os == OS.Type.Mac) {
            coroutineScope.launch {
                delay(initialDelay)
                Logger.debug("Starting getPathVarViaShell from: ${ToolboxOS.PID}")
                getPathVarViaShell()?.let { path = split(it) }
            }
        }
    }

    /**
     * Each entry is trimmed before it becomes a Path, so "/usr/bin : /bin" yields /usr/bin and
     * /bin.
     */
    private fun split(path: String): List<Path> {
        return path.split(
            when (os) {
                OS.Type.Windows -> ";"
                else -> ":"
            }
        ).map { it.trim().toPath() }
    }

    private fun getPathVarViaShell(): String? {
        Logger.debug("Path variables started from: ${ToolboxOS.PID}")
        // The login and interactive flags make the shell run the user's profile files before it
        // prints PATH. The -n flag leaves out the trailing newline.
        processBuilder.command(shellType, "-l", "-i", "-c", "echo -n \$PATH")

        processBuilder.directory(StandardPaths.home.toFile())
        processBuilder.environment().apply {
            put("DISABLE_AUTO_UPDATE", "true")
            put("INTELLIJ_ENVIRONMENT_READER", "true")
        }
        processBuilder.redirectError(Redirect.DISCARD)
        processBuilder.redirectInput(Redirect.PIPE)
        val path =
            try {
                val process = processBuilder.start()
                // Closing stdin gives an interactive shell end of input, so it cannot sit waiting
                // for commands.
                process.outputStream.close()
                getEnvVars(process)
            } catch (e: Exception) {
                Logger.warn(e, "Could not receive env variables in process: ${ToolboxOS.PID}")
                return null
            }

        Logger.info("PATH used by $shellType: $path")
        return path
    }

    /**
     * Reads all of stdout in a child coroutine and waits at most executionTimeout. A timeout
     * throws, and getPathVarViaShell catches that and returns null.
     */
    private fun getEnvVars(process: Process) = runBlocking(Dispatchers.IO) {
        try {
            val processPid = process.pid()
            Logger.debug("getEnvVars started from: ${ToolboxOS.PID}, process: $processPid")
            process.inputStream.use { source ->
                val deferred = async { source.readAllBytes().decodeToString() }
                try {
                    Logger.debug("getEnvVars waiting for timeout :${ToolboxOS.PID}, process: $processPid")
                    withTimeout(executionTimeout) { deferred.await() }
                } finally {
                    Logger.debug("Cancelling getEnvVars waiting for timeout :${ToolboxOS.PID}, process: $processPid")
                    // Cancels the read whether it finished or not, before the stream is closed.
                    deferred.cancel()
                    Logger.debug("Cancelled getEnvVars: ${ToolboxOS.PID}, process: $processPid")
                }
            }
        } finally {
            Logger.debug("Destroying getEnvVars: ${ToolboxOS.PID}")
            // Runs on every exit path, so the shell process never outlives this call.
            process.destroyForcibly()
        }
    }

    /**
     * An existing literal path wins first. On Windows, for "git" each directory is checked for
     * git.com, git.exe, git.bat and git.cmd before the bare git.
     */
    override fun findExecutable(executable: String): Path? {
        val executablePath = executable.toPath()
        if (fileSystem.exists(executablePath)) return executablePath
        for (pathEntry in path) {
            if (os == OS.Type.Windows) {
                for (extension in pathExtensions) {
                    val x = pathEntry.resolve("$executable$extension")
                    if (fileSystem.exists(x)) return x
                }
            }
            val maybeExecutable = pathEntry.resolve(executable)
            if (fileSystem.exists(maybeExecutable)) return maybeExecutable
        }

        return null
    }

    /**
     * Reads the process environment, not the values taken from the shell.
     */
    override fun get(name: String): String? {
        return System.getenv(name)
    }
}
