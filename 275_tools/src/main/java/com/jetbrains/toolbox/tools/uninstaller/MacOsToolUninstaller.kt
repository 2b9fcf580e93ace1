/*
 * Removes a tool's installation on macOS, choosing between the tool's own directory and its
 * parent, and translating some failures afterwards. uninstall treats a missing directory as
 * already removed. Otherwise it asks canUninstall, which relies only on the lock inspector, then
 * requires the write check to be Allowed or DeniedByPolicy. The removal runs on the IO dispatcher,
 * and a failed removal after a DeniedByPolicy check becomes DirectoryIsProtectedByMacOs.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.common.io.WriteAccess
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Uninstaller implementation for MacOs.
 */
@VisibleForTesting
class MacOsToolUninstaller(
    private val fileSystem: FileSystem,
    private val internalToolsDirectory: Path,
    private val fileUtils: FileUtils,
    private val pathLockInspector: PathLockInspector,
    private val filePermissions: FilePermissions
) : ToolUninstaller {
    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        return pathLockInspector.getRunningProcessesOrNull(toolInstance.channel.installationDirectory) ?: UninstallResult.Success
    }

    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        // This Success is returned before the lock and write checks, so a missing directory never
        // reports a lock or permission result.
        if (!fileSystem.exists(toolInstance.channel.installationDirectory)) {
            return UninstallResult.Success // nothing to uninstall
        }
        val canUninstallResult = canUninstall(toolInstance)
        if (canUninstallResult != UninstallResult.Success) {
            return canUninstallResult
        }
        val userWriteAccessResult = filePermissions.writeAccess(toolInstance.channel.installationDirectory.toNioPath())
        // DeniedByPolicy is let through so that the removal is still attempted; any other value
        // that is not Allowed stops the uninstall here.
        if (userWriteAccessResult != WriteAccess.Allowed && userWriteAccessResult != WriteAccess.DeniedByPolicy) {
            return UninstallResult.DirectoryIsNotWritable
        }
        val uninstallResult = withContext(Dispatchers.IO) {
            val toolInstallDir = toolInstance.channel.installationDirectory
            // automatically installed by toolbox
            val directoryToUninstall = if (toolInstance.channel.history.source == InstallSource.InstalledAutomatically
                && internalToolsDirectory.contains(toolInstallDir)
            ) {
                // The parent is picked only for automatic installs whose directory lies inside
                // internalToolsDirectory.
                toolInstallDir.parent
            } else null
            // The parent must itself lie inside internalToolsDirectory; otherwise only the
            // installation directory is removed.
            if (directoryToUninstall != null
                && internalToolsDirectory.contains(directoryToUninstall)
            ) {
                // The caller's backupTo is not passed on this branch, so it is not used when the
                // parent is removed.
                fileSystem.removeInstallDir(directoryToUninstall, fileUtils = fileUtils)
            } else {
                fileSystem.removeInstallDir(toolInstallDir, backupTo, fileUtils)
            }
        }

        // If the write check did not plainly allow access, turn a failed uninstall into something meaningful
        if (uninstallResult != UninstallResult.Success && userWriteAccessResult != WriteAccess.Allowed) {
            Logger.warn("Uninstall of '${toolInstance.channel.installationDirectory}' returned $uninstallResult after a $userWriteAccessResult write check")
            // Only a failure after a DeniedByPolicy check is remapped; other failures return the
            // removal's own result.
            if (userWriteAccessResult == WriteAccess.DeniedByPolicy) {
                return UninstallResult.DirectoryIsProtectedByMacOs
            }
            return uninstallResult
        }

        // Success, or a failure after an Allowed check, is returned unchanged.
        return uninstallResult
    }
}
