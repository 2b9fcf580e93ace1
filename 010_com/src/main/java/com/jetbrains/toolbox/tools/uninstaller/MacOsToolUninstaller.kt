/*
 * Uninstalls a tool on macOS by moving its installation directory to a backup path or deleting it.
 * canUninstall finds the .app bundle and resolves its executable through the plist resolver. It
 * then walks the running applications reported by the native layer and settles on Success, Running
 * or Blocked. uninstall returns Success when the directory is already gone; otherwise it needs
 * canUninstall to succeed and the directory to be writable before any file work.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * An uninstaller specially designed for MacOs systems
 */
class MacOsToolUninstaller(
    private val fileSystem: FileSystem,
    private val internalToolsDirectory: Path,
    private val fileUtils: FileUtils,
    private val plistHelper: PlistResolver = PlistHelper,
    private val nativeInterop: NativeInteropMacOs = NativeInteropMacOs.INSTANCE
) : ToolUninstaller {
    /**
     * checks whether the app under the installation directory of the tool is currently running
     */
    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        // Throws IllegalStateException when no .app bundle is found. uninstall avoids this only
        // for a missing directory, by checking existence first.
        val applicationDir =
            fileSystem.getMacAppUnderDirectory(toolInstance.channel.installationDirectory) ?: error("Cannot find .app")
        val applicationPath = plistHelper.resolveExecutablePath(applicationDir)
        var result: UninstallResult = UninstallResult.Success
        // The callback's return value controls the walk: false stops it, and true asks for the
        // next application.
        nativeInterop.listRunningApplications { name, pathStr, pid ->
            val path = pathStr.toPath()
            // An exact match on the resolved executable wins outright and ends the walk with
            // Running.
            if (path == applicationPath) {
                Logger.info("Detected running process $pid '$name' with directory '$path'")
                result = UninstallResult.Running(Pid(pid.toLong()))
                // we've found the matching application, save the result and bail out early
                return@listRunningApplications false
            } else {
                // Another process inside the bundle only blocks. For example, a helper under
                // Foo.app seen first sets Blocked, and a later match on the main executable still
                // replaces it with Running.
                if (applicationDir.contains(path)) {
                    Logger.info("Detected running process $pid '$name' with directory '$path'")
                    // A later nested process overwrites this, so Blocked carries the name of the
                    // last one seen.
                    result = UninstallResult.Blocked(name)
                    // it is a nested process that should block, save the result and continue searching for a direct match
                    return@listRunningApplications true
                }
                // keep searching for a match
                return@listRunningApplications true
            }
        }

        // Stays Success only when no running application lies inside the bundle.
        return result
    }

    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        if (!fileSystem.exists(toolInstance.channel.installationDirectory)) {
            // there's nothing to uninstall
            return UninstallResult.Success
        }

        val canUninstallResult = canUninstall(toolInstance)
        if (canUninstallResult != UninstallResult.Success) {
            return canUninstallResult
        }

        // Checked after the process scan, so a running tool is reported as Running even when the
        // directory is also not writable.
        if (!fileSystem.isWritable(toolInstance.channel.installationDirectory)) {
            return UninstallResult.DirectoryIsNotWritable
        }

        return withContext(Dispatchers.IO) {
            if (backupTo != null) {
                Logger.info("Backing up installation directory: '${toolInstance.channel.installationDirectory}' to '$backupTo'")
                fileSystem.move(toolInstance.channel.installationDirectory, backupTo)
                Logger.info("Backup finished")
                return@withContext UninstallResult.Success
            } else {
                Logger.info("Cleaning up the installation directory: '${toolInstance.channel.installationDirectory}'")
                fileSystem.deleteRecursively(toolInstance.channel.installationDirectory)
                fileUtils.removeEmptyDirectories(toolInstance.channel.installationDirectory)
                Logger.info("Clean up finished")
            }


            return@withContext UninstallResult.Success
        }
    }
}
