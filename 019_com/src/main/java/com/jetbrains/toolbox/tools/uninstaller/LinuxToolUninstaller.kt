/*
 * Uninstalls a tool on Linux by handing its channel's installation directory, plus an optional
 * backup path, to removeInstallDir. uninstall always runs canUninstall first and only touches the
 * disk when that check returns Success.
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
internal class LinuxToolUninstaller(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val pathLockInspector: PathLockInspector
) : ToolUninstaller {

    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        val canUninstall = canUninstall(toolInstance)
        // Any other result, such as DirectoryIsNotWritable or Running, is returned unchanged and
        // nothing is removed.
        if (canUninstall != UninstallResult.Success) {
            return canUninstall
        }

        val installDir = toolInstance.channel.installationDirectory
        // The removal runs on Dispatchers.IO, keeping disk work off the caller's dispatcher.
        return withContext(Dispatchers.IO) {
            removeInstallDir(fileSystem, installDir, backupTo, fileUtils)
        }
    }

    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        // Writability is checked first, so an unwritable directory is reported even when processes
        // are also running.
        if(!canOverwriteInstallationDirectory(toolInstance.channel, fileSystem)) {
            return UninstallResult.DirectoryIsNotWritable
        }

        // Null from the helper means no process was found, the only path to Success.
        return pathLockInspector.getRunningProcessesOrNull(toolInstance.channel.installationDirectory)
            ?: UninstallResult.Success
    }
}
