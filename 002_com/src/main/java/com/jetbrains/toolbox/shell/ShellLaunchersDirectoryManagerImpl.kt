/*
 * Works out the directory that shell launcher scripts go into and checks candidate directories for
 * it. A settings flow gives a display path: the configured location or the default directory while
 * scripts are enabled, and null while they are disabled. A second flow resolves that path to a
 * Path. Validation runs a chain of file system checks that ends with a PATH lookup. That lookup
 * also counts directories this instance added to PATH itself. Construction fills in a missing
 * location and trims a padded one in the stored settings.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ShellScriptsSettings
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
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
    private val coroutineScope: CoroutineScope,
) : ShellLaunchersDirectoryManager {

    private val usrLocalBin = "/usr/local/bin".toPath()

    /**
     * Directories that addLocationToPath accepted during this instance's lifetime. They are merged
     * into PATH lookups alongside shellEnvironment.path.
     */
    private val addedPaths = mutableSetOf<Path>()

    private fun getSettings() = settingsManager.settings.value.shellScripts

    private fun updateSettings(updater: (ShellScriptsSettings) -> ShellScriptsSettings) {
        settingsManager.updateSettings { settings ->
            settings.copy(shellScripts = updater(settings.shellScripts))
        }
    }

    private fun currentResolvedPaths(): List<Path> {
        return shellEnvironment.path + addedPaths
    }

    /**
     * Blank or null locations fall back to the default directory's string form. Turning scripts
     * off maps to null.
     */
    private val launchersDirectoryDisplayPathFlow = settingsManager.settings.mapState { settings ->
        with(settings.shellScripts) {
            if (enabled) {
                location?.nullIfBlank ?: defaultDirectory.toString()
            } else {
                null
            }
        }
    }

    private val launchersDirectoryFlow = launchersDirectoryDisplayPathFlow.mapState {
        it?.let { resolvePath(it) }
    }

    override val launchersDirectory: StateFlow<Path?>
        get() = launchersDirectoryFlow

    /**
     * Never returns an error. A failure to create the directory is only logged, and adding it to
     * PATH is still attempted. The path is recorded only when addLocationToPath returns true.
     */
    override fun addDefaultDirectoryToPath() {
        val path = defaultDirectory
        if (currentResolvedPaths().contains(path)) {
            // already on PATH
            return
        }
        if (!fileSystem.exists(path)) {
            try {
                fileSystem.createDirectories(path)
            } catch (e: Throwable) {
                Logger.warn("Could not create default scripts directory: $path")
            }
        }

        if (osIntegrationManager.addLocationToPath(path)) {
            addedPaths += path
        }
    }

    override suspend fun validateDirectory(displayPath: String): ShellLaunchersDirectoryValidationResults {
        // Resolves "~/" first, then runs the checks in the injected scope's coroutine context.
        return withContext(coroutineScope.coroutineContext) {
            validateShellPath(resolvePath(displayPath))
        }
    }

    private fun validateShellPath(path: Path): ShellLaunchersDirectoryValidationResults {
        return try {
            // The order matters: metadata is read only after the existence check. An empty path
            // counts as Valid before any I/O happens.
            when {
                path.toString().isEmpty() -> {
                    ShellLaunchersDirectoryValidationResults.Valid
                }

                !fileSystem.exists(path) -> {
                    ShellLaunchersDirectoryValidationResults.NotExists
                }

                !fileSystem.metadata(path).isDirectory -> {
                    ShellLaunchersDirectoryValidationResults.NotDirectory
                }

                !fileSystem.isWritable(path) -> {
                    ShellLaunchersDirectoryValidationResults.NotWritable
                }

                !isInPath(path) -> {
                    ShellLaunchersDirectoryValidationResults.NotInPath
                }

                else -> {
                    ShellLaunchersDirectoryValidationResults.Valid
                }
            }
        } catch (e: Throwable) {
            ShellLaunchersDirectoryValidationResults.NotDirectory
        }
    }

    /**
     * Off Windows this is exact Path equality, so differing case means the path is not on PATH.
     */
    private fun isInPath(file: Path): Boolean {
        return if (OS.isWindows()) {
            // On Windows filenames are case-insensitive, so compare them as strings ignoring case.
            currentResolvedPaths().any { it.toString().equals(file.toString(), ignoreCase = true) }
        }
        else {
            currentResolvedPaths().contains(file)
        }
    }

    override val launchersDirectoryDisplayPath: String?
        get() = launchersDirectoryDisplayPathFlow.value

    /**
     * Computed once, on first access. On macOS, /usr/local/bin is used only if it both exists and
     * is writable. Otherwise the default is the toolbox data location resolved with "scripts".
     */
    override val defaultDirectory: Path by lazy {
        assertNotMainThread("FileSystem.exists() on macOS")
        if (OS.isMac() && fileSystem.exists(usrLocalBin) && fileSystem.isWritable(usrLocalBin)) {
            usrLocalBin
        } else {
            wellKnownPaths.toolboxDataLocation.resolve("scripts")
        }
    }

    /**
     * Must stay below addedPaths, because addDefaultDirectoryToPath uses that set and Kotlin runs
     * initializers in declaration order.
     */
    init {
        val settings = getSettings()
        val location = settings.location
        if (settings.enabled) {
            if (location.isNullOrEmpty()) {
                addDefaultDirectoryToPath()
                updateSettings { ShellScriptsSettings(true, defaultDirectory.toString()) }
            }
        }
        // Trims the location read before any update. For example, " /opt/bin " is stored as
        // "/opt/bin", while a null or already trimmed location causes no write.
        val trimmed = location?.trim()
        if (trimmed != location) {
            updateSettings { it.copy(location = trimmed) }
        }
    }

    /**
     * "~/tools" becomes home resolved with "tools". A bare "~" or "~user" is not expanded and is
     * parsed with normalization like any other string.
     */
    private fun resolvePath(path: String): Path {
        // "~/" is expanded relative to the user's home directory
        return if (path.startsWith("~/")) {
            wellKnownPaths.home.resolve(path.substring(2))
        } else {
            path.toPath(true)
        }
    }

}
