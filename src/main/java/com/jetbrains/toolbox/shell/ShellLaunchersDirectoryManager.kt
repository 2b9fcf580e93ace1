package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import okio.Path

interface ShellLaunchersDirectoryManager {
    /**
     * Resolved form of launchersDirectoryDisplayPath, with "~/" expanded; null while shell scripts
     * are disabled.
     */
    val launchersDirectory: StateFlow<Path?>
    val defaultDirectory: Path
    val launchersDirectoryDisplayPath: String?

    /**
     * Tries to add the default scripts directory the process's PATH environment variable.
     *
     * Requires filesystem I/O, must be called from a non-UI thread.
     */
    fun addDefaultDirectoryToPath()

    /**
     * Validates that a given [displayPath] is a valid shell scripts directory.
     *
     * @param displayPath a filesystem path from the UI, using the slash separator on all platforms
     *
     * @return the status of the validation
     * @Requires filesystem I/O, must be called from a non-UI thread.
     */
    suspend fun validateDirectory(displayPath: String): ShellLaunchersDirectoryValidationResults
}

/**
 * Blocking variant of [ShellLaunchersDirectoryManager.validateDirectory].
 */
fun ShellLaunchersDirectoryManager.validateDirectoryBlocking(displayPath: String): ShellLaunchersDirectoryValidationResults =
    runBlocking { validateDirectory(displayPath) }
