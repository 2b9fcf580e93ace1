/*
 * Removes an installed tool's directory on Linux once checks allow it. uninstall first calls
 * canUninstall, which needs the channel's installation directory to be overwritable and needs the
 * lock inspector to report no running processes under it. Any non-Success result is returned
 * unchanged. Only after those checks is the directory removed on the IO dispatcher, with an
 * optional backup to backupTo.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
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

@VisibleForTesting
class LinuxToolUninstaller(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val pathLockInspector: PathLockInspector,
) : ToolUninstaller {
    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        val result = canUninstall(toolInstance)

        // Stops before any disk change when the directory is not writable or a process holds it,
        // and passes that reason to the caller.
        if (result != UninstallResult.Success) return result

        val installationFolder = toolInstance.channel.installationDirectory

        return withContext(Dispatchers.IO) {
            fileSystem.removeInstallDir(installationFolder, backupTo, fileUtils)
        }
    }

    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        if (!toolInstance.channel.canOverwriteInstallationDirectory(fileSystem)) {
            return UninstallResult.DirectoryIsNotWritable
        }

        // A non-null result from the inspector is returned as the blocking result, and null means
        // nothing is running from the directory.
        return pathLockInspector.getRunningProcessesOrNull(toolInstance.channel.installationDirectory) ?: UninstallResult.Success
    }
}
