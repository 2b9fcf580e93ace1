/*
 * Uninstalls a tool on Linux by moving its installation directory to a backup path or deleting it.
 * uninstall first runs canUninstall, which rejects a directory that cannot be overwritten. It then
 * scans /proc for a live process whose executable lies inside that directory. File work goes ahead
 * only on a Success result.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * An uninstaller specially designed for Linux systems
 */
class LinuxToolUninstaller(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
) : ToolUninstaller {
    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        val canUninstallResult = canUninstall(toolInstance)
        // Any non-Success result, such as DirectoryIsNotWritable or Running with the pid found, is
        // returned unchanged and nothing on disk is touched.
        if (canUninstallResult != UninstallResult.Success) {
            return canUninstallResult
        }

        val installDir = toolInstance.channel.installationDirectory

        val result = withContext(Dispatchers.IO) {
            if (backupTo != null) {
                Logger.info("Backing up installation directory '$installDir' to '$backupTo'")
                // With a backup target the directory is moved as a whole, and the early return
                // skips the deletion below.
                fileSystem.move(installDir, backupTo)
                Logger.info("Backup finished")
                return@withContext UninstallResult.Success
            }

            Logger.info("Cleaning up the installation directory '$installDir'")
            fileSystem.deleteRecursively(installDir)
            fileUtils.removeEmptyDirectories(installDir)
            Logger.info("Clean up finished")

            UninstallResult.Success
        }

        return result
    }

    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        if (!toolInstance.channel.canOverwriteInstallationDirectory(fileSystem)) {
            return UninstallResult.DirectoryIsNotWritable
        }

        val installDir = toolInstance.channel.installationDirectory
        // Null means no process matched or /proc could not be listed; either way the tool counts
        // as not running.
        val runningPid = isRunning(installDir)

        return if (runningPid != null) {
            Logger.info("Detected running process $runningPid with directory '$installDir'")
            UninstallResult.Running(Pid(runningPid))
        } else {
            UninstallResult.Success
        }
    }

    private fun isRunning(dir: Path): Long? {
        // Only numeric /proc entries are process directories. For example, /proc/4242 whose exe
        // link resolves to /opt/idea/bin/idea yields 4242 when dir is /opt/idea.
        return fileSystem.listOrNull("/proc".toPath())?.asSequence()
            ?.filter { path -> path.name.toLongOrNull() != null }
            ?.firstNotNullOfOrNull { processPath ->
                // catch the situation when the process is already terminated while we are looking for a match
                val processPid: Long? = processPath.name.toLongOrNull()
                try {
                    // canonicalize follows the exe symlink to the executable's real path.
                    val path = fileSystem.canonicalize(processPath.resolve("exe"))
                    if (dir.contains(path)) {
                        processPid
                    } else {
                        null
                    }
                } catch (e: FileNotFoundException) {
                    // failed to resolve the exe symlink
                    null
                } catch (e: AccessDeniedException) {
                    null
                } catch (e: Exception) {
                    // Other failures are logged and the entry is treated as non-matching, so one
                    // bad process cannot abort the scan.
                    Logger.warn(e)
                    null
                }
            }
    }
}
