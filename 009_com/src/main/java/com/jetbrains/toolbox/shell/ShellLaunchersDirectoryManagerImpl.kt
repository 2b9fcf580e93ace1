/*
 * Decides which directory holds shell launcher scripts and keeps it in step with the shell scripts
 * settings. Two state flows are chained off the settings: the display path (null when disabled,
 * the stored location when not blank, else the default directory), and from it the resolved path
 * with a leading tilde expanded. Construction also normalises the stored settings: it fills in the
 * default directory when scripts are enabled with no location, and it trims whitespace from a
 * stored location. Validation resolves a display path and checks that it exists, is a directory,
 * is writable and is on the PATH. Here the PATH is the shell environment's entries plus the
 * directories this instance added itself.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class ShellLaunchersDirectoryManagerImpl(
    private val osIntegrationManager: OSIntegrationManager,
    private val settingsManager: SettingsManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem
) : ShellLaunchersDirectoryManager {
    /**
     * Preferred default on macOS, used only when it exists and is writable.
     */
    private val usrLocalBin = "/usr/local/bin".toPath()

    override val launchersDirectory: StateFlow<Path?>
    private val launchersDirectoryDisplayPath: StateFlow<String?>

    private val settings get() = settingsManager.settings.value.shellScripts

    /**
     * Directories that the OS integration reported as added to the PATH by this instance;
     * currentResolvedPaths merges them with the shell environment's path so later checks count
     * them.
     */
    private val addedPaths = mutableSetOf<Path>()

    init {
        // This value is the path user selects in UI (with tilde and /usr/local/bin included)
        launchersDirectoryDisplayPath = settingsManager.settings.mapState {
            val shellPath = it.shellScripts.location
            when {
                !it.shellScripts.enabled -> null
                !shellPath.isNullOrBlank() -> shellPath
                else -> getDefaultDirectory().toString()
            }
        }

        // This value is the path we use for generating the actual script (with tilde expanded)
        launchersDirectory = launchersDirectoryDisplayPath.mapState { it?.let { path -> resolvePath(path) } }

        // An enabled setting with a null or empty location is replaced by the default directory,
        // which is first put on the PATH; a blank but non-empty location is left to the trim step
        // below.
        val location = settings.location
        if (settings.enabled && location.isNullOrEmpty()) {
            addDefaultDirectoryToPath()
            updateSettings { ShellScriptsSettings(true, getDefaultDirectory().toString()) }
        }

        // Uses the location read before any update above and is skipped when it was null; for
        // example "  ~/bin " is stored back as "~/bin", while an already trimmed value causes no
        // update.
        location?.trim()?.let {
            if (it != location) {
                updateSettings { copy(location = it) }
            }
        }
    }

    /**
     * Applies op to the shell scripts section inside an atomic update of the whole settings value,
     * leaving the other sections untouched.
     */
    private fun updateSettings(op: ShellScriptsSettings.() -> ShellScriptsSettings) {
        settingsManager.settings.update {
            it.copy(shellScripts = it.shellScripts.op())
        }
    }

    private val currentResolvedPaths get() = shellEnvironment.path + addedPaths

    override fun getDefaultDirectory(): Path {
        // Existence and writability are checked on every call, so the chosen default can change
        // between calls if permissions change.
        return if (OS.isMac && fileSystem.exists(usrLocalBin) && fileSystem.isWritable(usrLocalBin)) {
            usrLocalBin
        } else {
            StandardPaths.appLocalDataLocationFile.toOkioPath() / "scripts"
        }
    }

    override fun addDefaultDirectoryToPath() {
        val location = getDefaultDirectory()
        // Returns early when the directory is already on the PATH, so repeated calls do not add it
        // again.
        if (currentResolvedPaths.contains(location)) return

        if (!fileSystem.exists(location)) {
            // A failure to create the directory is only logged; adding it to the PATH is still
            // attempted.
            runCatching { fileSystem.createDirectories(location) }
                .onFailure {
                    Logger.warn("Could not create default scripts directory: $location")
                }
        }

        // The directory is recorded only when the OS integration reports success.
        if(osIntegrationManager.addLocationToPath(location.toFile())) {
            addedPaths.add(location)
        }
    }

    override fun validateDirectory(displayPath: String): ShellLaunchersDirectoryValidationResults {
        val resolvedPath = resolvePath(displayPath)
        return validateShellPath(resolvedPath)
    }

    private fun validateShellPath(resolvedPath: Path): ShellLaunchersDirectoryValidationResults {
        return when {
            resolvedPath.toString().isEmpty() -> ShellLaunchersDirectoryValidationResults.Valid // Empty path has default behaviour, meaning it is always valid.
            !fileSystem.exists(resolvedPath) -> ShellLaunchersDirectoryValidationResults.NotExists
            // Metadata is read only after existence is confirmed, and the PATH check comes last,
            // so the first failing condition decides the result.
            !fileSystem.metadata(resolvedPath).isDirectory -> ShellLaunchersDirectoryValidationResults.NotDirectory
            !fileSystem.isWritable(resolvedPath) -> ShellLaunchersDirectoryValidationResults.NotWritable
            !isInPath(resolvedPath) -> ShellLaunchersDirectoryValidationResults.NotInPath
            else -> ShellLaunchersDirectoryValidationResults.Valid
        }
    }

    private fun isInPath(file: Path): Boolean {
        // On Windows, entries are compared as strings ignoring case, so C:\Tools matches c:\tools;
        // elsewhere the Path must be exactly equal.
        return if (OS.isWindows) {
            currentResolvedPaths.any { it.toString().equals(file.toString(), ignoreCase = true) }
        } else {
            currentResolvedPaths.contains(file)
        }
    }

    override fun getLaunchersDirectoryDisplayPath(): String? {
        return launchersDirectoryDisplayPath.value
    }

    private fun resolvePath(path: String): Path {
        // Only a leading tilde is expanded, by appending the rest of the string to
        // StandardPaths.home and normalizing; any other string, including a relative one, is only
        // normalized.
        return if (path.startsWith("~")) {
            val remainder = path.substring(1)
            (StandardPaths.home / remainder).toOkioPath(normalize = true)
        } else {
            path.toPath(normalize = true)
        }
    }
}
