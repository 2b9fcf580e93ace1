package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import java.nio.file.Files
import java.nio.file.Path
import org.tinylog.kotlin.Logger

/**
 * Locates the askpass utility executable.
 *
 * On Windows, this is an executable (askpass.exe).
 * On Unix systems (Linux/macOS), this is an executable (askpass).
 *
 * The deployer searches the configured search paths in order and returns
 * the first location where the executable exists.
 */
internal class AskpassScriptDeployer(
    private val executableSearchPaths: List<Path>
) {

    /**
     * Found on first access and reused after that. A failed search is retried on the next read,
     * because lazy does not keep an exception.
     */
    val askpassExecutableLocation: Path by lazy { getAskpassExecutable() }

    /**
     * Searches for the pre-built executable in the configured search paths.
     *
     * On Windows: Searches for askpass.exe
     * On Unix (Mac/Linux): Searches for askpass
     *
     * @return The Path where the executable is located
     */
    private fun getAskpassExecutable(): Path {
        val isWindows = Os.isWindows()
        val executableName = if (isWindows) "askpass.exe" else "askpass"

        // The first path that has the file wins, so list order sets priority. An empty list always
        // throws.
        val found = executableSearchPaths
            .map { searchPath -> searchPath to searchPath.resolve(executableName) }
            .firstOrNull { (searchPath, askpassPath) ->
                Logger.info("Looking for $executableName executable in $searchPath")
                // This checks only that the file exists, not that it can run.
                Files.exists(askpassPath)
            }
            ?.second

        return found?.also { Logger.info("Found $executableName executable in $it") }
            ?: throw IllegalStateException("Failed to locate $executableName executable")
    }
}
