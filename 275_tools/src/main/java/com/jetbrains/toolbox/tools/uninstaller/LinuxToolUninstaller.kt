/*
 * Removes a tool's installation directory on Linux after two checks: the channel must pass the
 * overwrite check against the injected file permissions, and the lock inspector must return null
 * for that directory. uninstall runs canUninstall first, then performs the removal, with an
 * optional backup to backupTo, on the IO dispatcher.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.common.io.SystemFilePermissions
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * Uninstaller implementation for Linux.
 */
@VisibleForTesting
class LinuxToolUninstaller(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val pathLockInspector: PathLockInspector,
    private val filePermissions: FilePermissions = SystemFilePermissions
) : ToolUninstaller {
    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        // Any result other than Success short-circuits, so no files are touched when the directory
        // is unwritable or the inspector returns a result.
        val canUninstallResult = canUninstall(toolInstance)
        if (canUninstallResult != UninstallResult.Success) {
            return canUninstallResult
        }
        val toolInstallDir = toolInstance.channel.installationDirectory
        return withContext(Dispatchers.IO) {
            fileSystem.removeInstallDir(toolInstallDir, backupTo, fileUtils)
        }
    }

    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        // This check runs before the lock inspection, so an unwritable directory reports
        // DirectoryIsNotWritable whatever the inspector would return.
        if (!toolInstance.channel.canOverwriteInstallationDirectory(filePermissions)) {
            return UninstallResult.DirectoryIsNotWritable
        }
        // A null from the inspector means Success; any non-null result is passed back unchanged.
        return pathLockInspector.getRunningProcessesOrNull(toolInstance.channel.installationDirectory) ?: UninstallResult.Success
    }
}
