/*
 * Removes an installed tool's directory on macOS. uninstall treats a missing directory as already
 * uninstalled. It then asks canUninstall whether processes are running from the directory, and
 * then checks that the directory is writable. Only after these checks is the directory removed on
 * the IO dispatcher, with an optional backup to backupTo.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class MacOsToolUninstaller(
    private val fileSystem: FileSystem,
    private val internalToolsDirectory: Path,
    private val fileUtils: FileUtils,
    private val pathLockInspector: PathLockInspector,
) : ToolUninstaller {
    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        // Only running processes block here. Writability is checked later in uninstall, so Success
        // here does not promise the directory can be deleted.
        return pathLockInspector.getRunningProcessesOrNull(toolInstance.channel.installationDirectory) ?: UninstallResult.Success
    }

    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        // A directory that is already gone counts as success, so repeating an uninstall does not
        // report a failure.
        if (!fileSystem.exists(toolInstance.channel.installationDirectory)) return UninstallResult.Success

        val result = canUninstall(toolInstance)

        if (result != UninstallResult.Success) return result

        // Checked after the process check, so a directory that is both locked and read-only
        // reports the lock result.
        if (!fileSystem.isWritable(toolInstance.channel.installationDirectory)) return UninstallResult.DirectoryIsNotWritable

        return withContext(Dispatchers.IO) {
            val installationFolder = toolInstance.channel.installationDirectory
            fileSystem.removeInstallDir(installationFolder, backupTo, fileUtils)
        }
    }
}
