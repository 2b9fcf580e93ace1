/*
 * Removes leftover data directories when an older client install is uninstalled. Only
 * `jetBrainsClient` instances whose major version is unknown or below 2024.2 are cleaned up. The
 * plugins, logs, config and system directories are deleted one by one, and a non-fatal failure on
 * one directory is logged without stopping the rest. Newer versions, other tools and instances
 * without known default directories return `NotSupported`.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import java.io.IOException
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class JBClientDataUninstallHandler(private val fileSystem: FileSystem) : ToolUninstallHandler {

    // older versions don't use the same path as what's used by the IDE
    private val clientSharesSettingsWithIdeaSinceMajorVersion = ApplicationMajorVersion("2024.2", 20242)

    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        return if (toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient) {
            val version = toolInstance.tool.majorVersion

            // A null major version fails this check, so an instance with an unknown version is
            // treated as old and its directories are deleted.
            if (version != null && version >= clientSharesSettingsWithIdeaSinceMajorVersion) {
                UninstallResult.NotSupported
            } else {
                val defaultDirectories = toolInstance.getCurrentDefaultConfigDirectories()
                    ?: return UninstallResult.NotSupported

                // Entries that are null or have an empty raw value are dropped, which is why the
                // `!!` below cannot fail.
                listOf(
                    defaultDirectories.plugins,
                    defaultDirectories.logs,
                    defaultDirectories.config,
                    defaultDirectories.system
                ).filter { it != null && it.value.isNotEmpty() }
                    .forEach { expandablePathDir -> deleteDirectory(expandablePathDir!!.expanded) }

                UninstallResult.Success
            }
        } else UninstallResult.NotSupported
    }

    /**
     * A non-fatal `IOException` is swallowed here, so `onUninstall` still reports `Success` even
     * when a directory could not be removed.
     */
    private fun deleteDirectory(path: Path) {
        try {
            Logger.debug("Deleting leftover directory $path")
            fileSystem.deleteRecursively(path)
        } catch (e: IOException) {
            if (e.isFatal) throw e
            Logger.warn(e, "Unable to delete $path")
        }
    }
}
