/*
 * Derives the shell scripts directory from settings and keeps it observable. It also normalizes
 * those settings on construction and checks candidate directories against the file system and the
 * search path. The display path flow follows the settings flow, and launchersDirectory maps it
 * through resolvePath, so both change whenever settings change. Locations this instance adds to
 * PATH are kept in addedPaths and joined with the shell environment's path whenever membership is
 * checked.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.getNullIfBlank
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ShellScriptsSettings
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults.NotDirectory
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults.NotExists
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults.NotInPath
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults.NotWritable
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults.Valid

import kotlinx.coroutines.flow.update

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class ShellLaunchersDirectoryManagerImpl(
    private val osIntegrationManager: OSIntegrationManager,
    private val settingsManager: SettingsManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val wellKnownPaths: WellKnownPaths,
) : ShellLaunchersDirectoryManager {
    private val usrLocalBin = "/usr/local/bin".toPath()

    private val settings: ShellScriptsSettings
        get() = settingsManager.settings.value.shellScripts

    /**
     * Locations that addDefaultDirectoryToPath successfully added through osIntegrationManager.
     * Entries are only ever added, never removed.
     */
    private val addedPaths: MutableSet<Path> = mutableSetOf()

    private fun updateSettings(update: (shellScripts: ShellScriptsSettings) -> ShellScriptsSettings) {
        settingsManager.settings.update { settings ->
            val newShellScriptsSettings = update(settings.shellScripts)
            settings.copy(shellScripts = newShellScriptsSettings)
        }
    }


    private fun currentResolvedPaths(): List<Path> {
        return shellEnvironment.path + addedPaths
    }

    /**
     * Null when shell scripts are disabled. A missing or blank location falls back to the default
     * directory's string form.
     */
    private val launchersDirectoryDisplayPathFlow = settingsManager.settings.mapState {
        if (it.shellScripts.enabled) {
            it.shellScripts.location?.getNullIfBlank() ?: defaultDirectory.toString()
        } else {
            null
        }
    }

    override val launchersDirectoryDisplayPath: String?
        get() = launchersDirectoryDisplayPathFlow.value

    override val defaultDirectory: Path
        get() {
            fun default(): Path {
                return wellKnownPaths.toolboxDataLocation.resolve("scripts")
            }

            // On macOS, /usr/local/bin is chosen only if it exists and is writable; otherwise the
            // scripts folder under the data location is used. The getter is evaluated on every
            // access, so the result can change between calls.
            return if (OS.isMac() && fileSystem.exists(usrLocalBin) && fileSystem.isWritable(usrLocalBin)) {
                usrLocalBin
            } else {
                default()
            }
        }

    override val launchersDirectory = launchersDirectoryDisplayPathFlow.mapState {
        it?.let { resolvePath(it) }
    }

    /**
     * Runs after the flows above are initialized. An enabled setting with no location gets the
     * default directory added to PATH and stored. A location with surrounding whitespace is saved
     * trimmed, e.g. " ~/bin " becomes "~/bin". Both checks use the value read before any update.
     */
    init {
        val location = settings.location
        if (settings.enabled && location.isNullOrEmpty()) {
            addDefaultDirectoryToPath()
            updateSettings { it.copy(enabled = true, location = defaultDirectory.toString()) }
        }
        if (location?.trim() != location) {
            updateSettings { it.copy(location = location?.trim()) }
        }
    }

    override fun addDefaultDirectoryToPath() {
        val defaultDirectory = defaultDirectory
        // Does nothing if the default is already in the known paths. A failure to create the
        // directory is only logged, and adding it to PATH is still attempted.
        if (currentResolvedPaths().contains(defaultDirectory)) return
        if (!fileSystem.exists(defaultDirectory)) {
            runCatching {
                fileSystem.createDirectories(defaultDirectory)
            }.onFailure {
                Logger.warn("Could not create default scripts directory: $defaultDirectory")
            }
        }

        if (osIntegrationManager.addLocationToPath(defaultDirectory)) {
            addedPaths.add(defaultDirectory)
        }
    }

    override fun validateDirectory(displayPath: String): ShellLaunchersDirectoryValidationResults {
        return validateShellPath(resolvePath(displayPath))
    }

    /**
     * Checks run in order and the first failure is returned. An empty path string counts as Valid,
     * and any exception, for example from metadata, is reported as NotDirectory.
     */
    private fun validateShellPath(path: Path): ShellLaunchersDirectoryValidationResults = runCatching {
        when {
            path.toString().isEmpty() -> Valid
            !fileSystem.exists(path) -> NotExists
            !fileSystem.metadata(path).isDirectory -> NotDirectory
            !fileSystem.isWritable(path) -> NotWritable
            !isInPath(path) -> NotInPath
            else -> Valid
        }
    }.getOrElse {
        NotDirectory
    }

    private fun isInPath(file: Path): Boolean {
        // Windows paths are case-insensitive
        return if (OS.isWindows()) {
            currentResolvedPaths().any { it.toString().equals(file.toString(), ignoreCase = true) }
        } else {
            // On other systems, membership uses exact Path equality.
            currentResolvedPaths().contains(file)
        }
    }

    /**
     * Only a leading "~/" is expanded against the home directory, e.g. "~/bin" becomes home/bin.
     * Any other string, including a bare "~", is parsed as given and normalized.
     */
    private fun resolvePath(path: String): Path {
        return if (path.startsWith("~/")) {
            wellKnownPaths.home.resolve(path.substring(2))
        } else {
            path.toPath(normalize = true)
        }
    }
}
