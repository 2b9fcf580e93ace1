/*
 * Keeps the directory for shell launcher scripts in step with settings, puts it on the PATH, and
 * checks directories the user picks. Settings are mapped to a display string, and that string is
 * resolved to a Path, with a leading "~/" expanded. Construction tidies the stored settings. When
 * scripts are enabled with no location, it adds the default directory to the PATH and stores it. A
 * location with surrounding whitespace is stored trimmed. addedPaths remembers directories this
 * instance put on the PATH, so later membership checks count them.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ShellScriptsSettings
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ShellLaunchersDirectoryManagerImpl(
    private val osIntegrationManager: OSIntegrationManager,
    private val settingsManager: SettingsManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val wellKnownPaths: WellKnownPaths,
    private val filePermissions: FilePermissions
) : ShellLaunchersDirectoryManager {

    private val usrLocalBin = "/usr/local/bin".toPath()
    /**
     * Merged with the shell environment's PATH in currentResolvedPaths.
     */
    private val addedPaths = mutableSetOf<Path>()

    private val launchersDirectoryDisplayPathFlow = settingsManager.settings.mapState {
        // Disabled gives null. Enabled with a null or blank location gives the default directory
        // as text.
        if (it.shellScripts.enabled) it.shellScripts.location?.nullIfBlank ?: defaultDirectory.toString() else null
    }

    override val launchersDirectory: StateFlow<Path?> =
        launchersDirectoryDisplayPathFlow.mapState { it?.let { s -> resolvePath(s) } }

    /**
     * Worked out once, on first access. On a Mac it uses /usr/local/bin when that exists and is
     * writable. Otherwise it uses "scripts" under the Toolbox data location.
     */
    override val defaultDirectory: Path by lazy {
        assertNotMainThread("FileSystem.exists() on macOS")
        if (Os.isMac && fileSystem.exists(usrLocalBin) && filePermissions.isWritable(usrLocalBin)) {
            usrLocalBin
        } else {
            wellKnownPaths.toolboxDataLocation / "scripts"
        }
    }

    override val launchersDirectoryDisplayPath: String?
        get() = launchersDirectoryDisplayPathFlow.value

    private val settings: ShellScriptsSettings
        get() = settingsManager.settings.value.shellScripts

    init {
        // Read before any update below, so the trim check compares against the original stored
        // value.
        val location = settings.location
        if (settings.enabled) {
            if (location.isNullOrEmpty()) {
                addDefaultDirectoryToPath()
                updateSettings { ShellScriptsSettings(true, defaultDirectory.toString()) }
            }
        }
        // Runs whether or not scripts are enabled. For example, " ~/bin " is stored as "~/bin".
        val trimmedPath = location?.trim()
        if (trimmedPath != location) {
            updateSettings { it.copy(location = trimmedPath) }
        }
    }

    private fun updateSettings(function: (ShellScriptsSettings) -> ShellScriptsSettings) {
        settingsManager.updateSettings {
            it.copy(shellScripts = function(it.shellScripts))
        }
    }

    private fun currentResolvedPaths(): List<Path> = shellEnvironment.path.map { it.toOkioPath() } + addedPaths

    /**
     * Ensure the default scripts dir exists and is added to the PATH
     */
    override fun addDefaultDirectoryToPath() {
        val path = defaultDirectory
        // Does nothing when the directory is already listed, so repeated calls do not add it
        // again.
        if (path !in currentResolvedPaths()) {
            if (!fileSystem.exists(path)) {
                // A failed create is only logged, and the PATH update still goes ahead.
                runCatching {
                    fileSystem.createDirectories(path)
                }.onFailure {
                    Logger.warn("Could not create default scripts directory: $path")
                }
            }
            // Recorded only when the OS integration reports success.
            if (osIntegrationManager.addLocationToPath(path)) {
                addedPaths.add(path)
            }
        }
    }

    override suspend fun validateDirectory(displayPath: String): ShellLaunchersDirectoryValidationResults {
        return withContext(Dispatchers.IO) {
            validateShellPath(resolvePath(displayPath))
        }
    }

    private fun validateShellPath(path: Path): ShellLaunchersDirectoryValidationResults =
        runCatching {
            when {
                // An empty path counts as Valid.
                path.toString().isEmpty() -> ShellLaunchersDirectoryValidationResults.Valid
                !fileSystem.exists(path) -> ShellLaunchersDirectoryValidationResults.NotExists
                !fileSystem.metadata(path).isDirectory -> ShellLaunchersDirectoryValidationResults.NotDirectory
                !filePermissions.isWritable(path) -> ShellLaunchersDirectoryValidationResults.NotWritable
                !isInPath(path) -> ShellLaunchersDirectoryValidationResults.NotInPath
                else -> ShellLaunchersDirectoryValidationResults.Valid
            }
        }.getOrDefault(ShellLaunchersDirectoryValidationResults.NotDirectory)

    private fun isInPath(file: Path): Boolean {
        // On Windows, entries are compared as case-insensitive strings, so "C:\Tools" matches
        // "c:\tools".
        return if (Os.isWindows) {
            currentResolvedPaths().any { it.toString().equals(file.toString(), ignoreCase = true) }
        } else {
            file in currentResolvedPaths()
        }
    }

    private fun resolvePath(path: String): Path {
        // Only a "~/" prefix is expanded. "~/bin" becomes home/bin, but "~" alone is parsed
        // literally.
        return if (path.startsWith("~/")) {
            wellKnownPaths.home / path.substring(2)
        } else {
            path.toPath(true)
        }
    }

}
