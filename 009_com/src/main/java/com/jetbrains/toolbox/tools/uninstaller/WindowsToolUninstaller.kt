/*
 * Decides whether a tool's installation directory can be removed on Windows and, if so, removes it
 * on the IO dispatcher. canUninstall checks, in order, for running processes tied to the
 * directory, a lock probe by moving the directory onto itself, whether the directory still exists,
 * and whether its parent is writable. uninstall always runs canUninstall first and deletes only
 * when the result is Success.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Win32Processes
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Deletes files on Windows and properly handles "access denied" errors.
 */
class WindowsToolUninstaller(
    private val win32Processes: Win32Processes,
    private val fileSystem: FileSystem
) : ToolUninstaller {

    /**
     * Keeps each process for which installDir.contains(cmdLine) holds, pairing its pid with that
     * command-line path.
     */
    private fun listProcessesFrom(installDir: Path): List<Pair<Pid, Path>> =
        win32Processes.listProcesses().filter { (_, cmdLine) ->
            installDir.contains(cmdLine)
        }

    override fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        val installDir = toolInstance.channel.installationDirectory

        val processes = listProcessesFrom(installDir)
        if (processes.isNotEmpty()) {
            Logger.info("Detected running process(es) ${processes.joinToString { (pid, cmdLine) -> "$pid '$cmdLine'" }} with directory '$installDir'")
            // Every match is logged, but only the first pid is returned.
            return UninstallResult.Running(pid = processes.first().first)
        }

        var exception: Exception? = null
        try {
            // A successful move onto itself leaves the directory unchanged. A failure is not
            // reported right away, so a missing directory or an unwritable parent can be reported
            // instead of Blocked.
            fileSystem.atomicMove(installDir, installDir)
            Logger.info("Succeeded to move '$installDir' to itself: for Windows, it means that the directory isn't in use by any process")
            return UninstallResult.Success
        } catch (e: Exception) {
            exception = e
        }

        // The move can also fail because the directory is already gone, which counts as success.
        if (!fileSystem.exists(installDir)) {
            Logger.info("'$installDir' has already been removed")
            return UninstallResult.Success
        }

        if (!toolInstance.channel.canOverwriteInstallationDirectory(fileSystem)) {
            Logger.info("Couldn't uninstall '$installDir' because the parent directory '${installDir.parent}' is not writable.")
            return UninstallResult.DirectoryIsNotWritable
        }

        exception?.let {
            Logger.info(it, "Failed to move '$installDir' to itself: for Windows, it means that the directory is in use by some process")
        }
        return UninstallResult.Blocked(cause = "another process uses the tool directory '$installDir'")
    }

    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        val canUninstall = canUninstall(toolInstance)
        // Any other result, such as Running, DirectoryIsNotWritable or Blocked, is returned
        // unchanged and nothing is deleted.
        if (canUninstall != UninstallResult.Success) {
            return canUninstall
        }

        // Removal runs on Dispatchers.IO, and backupTo, which may be null, is passed through.
        return withContext(Dispatchers.IO) {
            fileSystem.removeInstallDir(toolInstance.channel.installationDirectory, backupTo)
        }
    }
}
