/*
 * Holds the PATH directories, starting from this process's PATH variable. On macOS, init starts a
 * coroutine that may later replace them with the PATH that the user's login, interactive shell
 * prints. Reading is bounded by executionTimeout. The shell and its descendants are then killed.
 * If anything fails, the earlier value stays.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class ShellEnvironmentImpl(
    systemPath: String = System.getenv("PATH") ?: "",
    private val processBuilder: ProcessBuilder = ProcessBuilder(),
    private val initialDelay: Duration = 5.seconds,
    private val executionTimeout: Duration = 60.seconds,
    override val coroutineContext: CoroutineContext
) : ShellEnvironment, CoroutineScope {

    /**
     * Only ever replaced as a whole list, by the coroutine that init launches.
     */
    override var path: List<Path> = split(systemPath)
        private set

    /**
     * Does nothing on other systems. The coroutine runs in coroutineContext, so cancelling that
     * context stops it.
     */
    fun init() {
        if (OS.isMac()) {
            launch {
                delay(initialDelay)
                Logger.debug("Starting getPathVarViaShell from: ${com.jetbrains.toolbox.OS.PID}")
                // On null (SHELL unset, start failure or timeout), the constructor's PATH stays.
                getPathVarViaShell()?.let {
                    path = split(it)
                }
            }
        }
    }

    /**
     * With ':' as separator, " /usr/bin:/bin" gives /usr/bin and /bin after trimming.
     */
    private fun split(path: String) = path
        .split(File.pathSeparatorChar)
        .map { it.trim().toPath() }

    private fun getPathVarViaShell(): String? {
        Logger.debug("Path variables started from: ${com.jetbrains.toolbox.OS.PID}")
        val shell = System.getenv("SHELL") ?: return null
        // -l and -i make the shell run its login and interactive startup files, so their PATH
        // additions are included.
        processBuilder.command(shell, "-l", "-i", "-c", "echo -n \$PATH")
        processBuilder.directory(StandardPaths.home)
        processBuilder.environment().let {
            it["DISABLE_AUTO_UPDATE"] = "true"
            it["INTELLIJ_ENVIRONMENT_READER"] = "true"
        }
        // Stdin stays a pipe so it can be closed below.
        processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD)
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

        return try {
            val process = processBuilder.start()
            // Send EOF so the interactive shell exits after running the command
            process.outputStream.close()
            getEnvVars(process)
        } catch (exception: Exception) {
            Logger.warn(exception, "Could not receive env variables in process: ${com.jetbrains.toolbox.OS.PID}")
            // This returns from the function, so the also block logs only a successful read.
            return null
        }.also {
            Logger.info("PATH used by $shell: $it")
        }
    }

    private fun getEnvVars(process: Process): String {
        return runBlocking(Dispatchers.IO) {
            process.inputStream.use { stream ->
                val envDeferred = async { stream.readAllBytes().decodeToString() }
                try {
                    // Reading runs in its own coroutine so withTimeout can stop the wait while
                    // readAllBytes blocks.
                    withTimeout(executionTimeout) { envDeferred.await() }
                } finally {
                    // Runs after success or timeout. Processes the shell started are killed too,
                    // and waitFor reaps the shell.
                    process.descendants().forEach { it.destroyForcibly() }
                    process.destroyForcibly()
                    process.waitFor()
                }
            }
        }
    }

    companion object
}
