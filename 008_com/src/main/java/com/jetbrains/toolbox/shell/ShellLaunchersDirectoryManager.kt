/*
 * Contract for finding, validating and adding to PATH the directory that holds shell launchers.
 * launchersDirectory exposes the current location as an observable state.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults

import kotlinx.coroutines.flow.StateFlow

import okio.Path

interface ShellLaunchersDirectoryManager {

    fun addDefaultDirectoryToPath()
    fun validateDirectory(displayPath: String): ShellLaunchersDirectoryValidationResults

    val launchersDirectoryDisplayPath: String?
    val defaultDirectory: Path
    val launchersDirectory: StateFlow<Path?>

}
