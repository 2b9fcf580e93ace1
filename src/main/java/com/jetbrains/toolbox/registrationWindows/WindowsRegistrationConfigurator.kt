/*
 * Attaches a Windows uninstall registration to a tool's channel and, for entries it owns, writes
 * that entry under the per-user Uninstall registry key. configure either adopts an entry the
 * installed-app scanner already found or writes one itself through ensureRegistryEntry, which
 * fills values from the tool instance, available-tool metadata, the clock and the file system.
 * getIconPath chooses the icon that ensureRegistryEntry writes. The returned instance is a copy
 * whose channel carries the new extension in place of any earlier registration extensions.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.getApplicationExecutable
import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull

import java.time.format.DateTimeFormatter

import kotlin.time.Clock
import kotlin.uuid.Uuid

import okio.FileSystem

import org.tinylog.kotlin.Logger

class WindowsRegistrationConfigurator(
    private val win32Registry: Win32Registry,
    private val installedAppScanner: WindowsInstalledAppScanner,
    private val availableTools: AvailableToolsFacade,
    private val clock: Clock,
    private val fileSystem: FileSystem
) : UniversalToolConfigurator(), OsIntegration {

    /**
     * Eight digits of year, month and day with no separators; used only for the InstallDate value.
     */
    private val windowsInstallDateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // True only when the channel came from detection and has no recorded builds yet, so an
        // adopted entry is taken as found just once.
        val justDetected =
            with(toolInstance.channel) { history.source == InstallSource.Detected && history.toolBuilds.isEmpty() }
        val existingApp = installedAppScanner.findApp(toolInstance.channel.installationDirectory)

        Logger.debug("Tool '${toolInstance.channel.installationDirectory}': justDetected=$justDetected, existingApp=$existingApp")

        // The scanner's entry is kept unchanged and nothing is written; it counts as
        // Toolbox-managed only when its managedByToolbox field is set.
        val registrationExtension = if (justDetected && existingApp != null) {
            val managedByToolbox = existingApp.managedByToolbox != null
            Logger.debug("Tool '${toolInstance.channel.installationDirectory}': managedByToolbox=$managedByToolbox")
            WindowsRegistrationChannelExtension(existingApp.id, managedByToolbox, existingApp.uninstallString)
        } else {
            // Id precedence is the scanner's entry, then the channel's stored extension, then a
            // new random id, so repeated calls rewrite the same key instead of adding new ones.
            val uninstallId = existingApp?.id
                ?: toolInstance.channel.windowsRegistrationExtension?.uninstallId
                ?: generateUninstallId(toolInstance.tool.toolId)
            ensureRegistryEntry(uninstallId, toolInstance)
            WindowsRegistrationChannelExtension(uninstallId, managedByToolbox = true)
        }

        // If the channel already has registration extensions, each one is swapped for the new one;
        // otherwise the new one is appended, so the other extensions keep their order.
        val updatedChannel =
            if (toolInstance.channel.extensions.any { it is WindowsRegistrationChannelExtension }) {
                // replace all registration extensions with the new one
                toolInstance.channel.copy(
                    extensions = toolInstance.channel.extensions.map {
                        if (it is WindowsRegistrationChannelExtension) registrationExtension else it
                    }
                )
            } else {
                toolInstance.channel.copy(extensions = toolInstance.channel.extensions + registrationExtension)
            }

        return toolInstance.copy(channel = updatedChannel)
    }

    private suspend fun ensureRegistryEntry(uninstallId: String, toolInstance: ToolInstance) {
        Logger.debug("Updating registry entries for tool '${toolInstance.channel.installationDirectory}'")
        val hive = Win32Registry.Hive.HKCU
        // The key sits under HKCU, so the entry is per-user.
        val key =
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$uninstallId"
        // Null when no available tool matches the id; HelpLink is then skipped and Publisher falls
        // back to the fixed name.
        val availableTool = availableTools.tools.queryToolInfoOrNull(ToolPredicate.ByToolId(toolInstance.tool.toolId))

        win32Registry.writeValue(hive, key, "DisplayVersion", toolInstance.tool.versionName)
        // The directory size is taken in kibibytes and truncated to an Int.
        win32Registry.writeIntValue(
            hive, key, "EstimatedSize",
            fileSystem.calculateSizeRecursively(toolInstance.channel.installationDirectory).kibibytes.toInt()
        )
        if (availableTool != null) {
            win32Registry.writeValue(hive, key, "HelpLink", availableTool.homeUrl)
        }
        win32Registry.writeValue(
            hive, key, "InstallDate",
            clock.now().toString(windowsInstallDateFormatter)
        )
        win32Registry.writeIntValue(hive, key, "NoRepair", 1)
        // DisplayIcon is written only when getIconPath finds a path.
        fileSystem.getIconPath(toolInstance)?.let { win32Registry.writeValue(hive, key, "DisplayIcon", it) }
        win32Registry.writeValue(
            hive,
            key,
            "DisplayName",
            toolInstance.channel.displayNameWithoutVersion(toolInstance.tool as EphemeralTool)
        )
        win32Registry.writeValue(
            hive,
            key,
            "InstallLocation",
            toolInstance.channel.installationDirectory.toString()
        )
        win32Registry.writeValue(hive, key, "ModifyPath", getApplicationExecutable().toString())
        win32Registry.writeValue(
            hive,
            key,
            "Publisher",
            availableTool?.vendor?.name ?: "JetBrains s.r.o."
        )
        win32Registry.writeValue(hive, key, "ManagedByToolbox", Build.buildNumber.toString())
        // Run after every write, these deletes drop these two values from any earlier state of the
        // key.
        win32Registry.deleteValue(hive, key, "NoModify")
        win32Registry.deleteValue(hive, key, "UninstallString")
    }

    /**
     * The launch command wins: Win32Integration may give an external icon path for it, else the
     * executable path itself is used. Without a launch command, the install directory's .exe files
     * (case-insensitive) are listed, and a path is returned only if exactly one exists; zero or
     * several give null and a debug log.
     */
    internal fun FileSystem.getIconPath(toolInstance: ToolInstance): String? {
        return toolInstance.launchCommand?.let {
            val iconPath = it.toString()
            with(Win32Integration) { iconPath.getExternalIconPathForExecutable() } ?: iconPath
        } ?: run {
            val contents = list(toolInstance.channel.installationDirectory).filter { it.name.endsWith(".exe", ignoreCase = true) }
            contents.singleOrNull()?.toString()
                .also {
                    if (it == null) Logger.debug {
                        "Not single .exe file: ${contents.joinToString()} for tool '${toolInstance.channel.installationDirectory}'"
                    }
                }
        }
    }

    /**
     * The random UUID keeps two installs of the same tool on distinct keys.
     */
    internal fun generateUninstallId(toolId: ToolId) = "JetBrains Toolbox ($toolId) ${Uuid.random()}"
}
