/*
 * Declares a suspending uninstall contract with a per-tool support check and an optional pre-check
 * on a directory.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.UninstallResult
import okio.Path

interface ExternalUninstaller {
    suspend fun uninstall(path: Path): UninstallResult?

    fun supports(installedTool: InstalledTool): Boolean

    /**
     * Defaults to Success for any directory unless an implementation overrides it.
     */
    suspend fun canUninstall(installationDirectory: Path): UninstallResult {
        return UninstallResult.Success
    }
}
