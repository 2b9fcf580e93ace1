/*
 * Keeps a Windows Uninstall registry entry under HKCU in step with a tool instance, for both the
 * install and the update configurator roles. configure either adopts an entry that
 * WindowsInstalledAppScanner finds for a freshly detected tool or writes its own entry through
 * ensureRegistryEntry. Either way, the chosen uninstall id is recorded as a
 * WindowsRegistrationChannelExtension on the returned channel, so a later call can reuse the same
 * registry key. ensureRegistryEntry takes the vendor and help link from availableTools and the
 * size and icon from the file system. Ids created here share a fixed prefix, which
 * isManagedByToolbox uses to recognise them.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.common.io.calculateDirSizeBytes
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion

import java.time.format.DateTimeFormatter
import java.util.UUID

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class WindowsRegistrationConfigurator(
  private val win32Registry: Win32Registry,
  private val installedAppScanner: WindowsInstalledAppScanner,
  private val availableTools: StateFlow<AvailableTools>,
  private val clock: Clock,
  private val fileSystem: FileSystem,
) : ToolInstallConfigurator, ToolUpdateConfigurator {

  /**
   * Eight-digit year-month-day pattern used for the InstallDate value.
   */
  private val windowsInstallDateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    val channel = toolInstance.channel
    // A tool counts as just detected only when it came from detection and has no recorded builds
    // yet; only then is a found entry adopted unchanged instead of being rewritten.
    val justDetected = channel.history.source == InstallSource.Detected &&
      channel.history.toolBuilds.isEmpty()
    val existingApp = installedAppScanner.findApp(channel.installationDirectory)
    Logger.debug("Tool '${channel.installationDirectory}': justDetected=$justDetected, existingApp=$existingApp")

    val extension: WindowsRegistrationChannelExtension = if (justDetected && existingApp != null) {
      // An adopted entry counts as managed if it carries a ManagedByToolbox value or its id has
      // the prefix from generateUninstallId; its own uninstall string is kept.
      val managedByToolbox = existingApp.managedByToolbox != null || isManagedByToolbox(existingApp.id)
      Logger.debug("Tool '${channel.installationDirectory}': managedByToolbox=$managedByToolbox")
      WindowsRegistrationChannelExtension(existingApp.id, managedByToolbox, existingApp.uninstallString)
    } else {
      // The id is taken first from an entry found for the install directory, then from the
      // extension saved on the channel earlier, and only then freshly generated, so repeated calls
      // keep writing the same key.
      val uninstallId = existingApp?.id
        ?: getWindowsRegistrationExtension(channel)?.uninstallId
        ?: generateUninstallId(toolInstance.tool.toolId)

      ensureRegistryEntry(uninstallId, toolInstance)

      WindowsRegistrationChannelExtension(uninstallId, managedByToolbox = true, uninstallString = null)
    }

    // Replace the existing extension if any
    val newChannel = if (channel.extensions.any { it is WindowsRegistrationChannelExtension }) {
      // Every existing WindowsRegistrationChannelExtension is swapped for the new one, and all
      // other extensions keep their order.
      channel.copy(extensions = channel.extensions.map {
        if (it is WindowsRegistrationChannelExtension) extension
        else it
      })
    } else {
      channel.copy(extensions = channel.extensions + extension)
    }
    return toolInstance.copy(channel = newChannel)
  }

  /**
   * Each value is written individually under the id's Uninstall key; HelpLink and DisplayIcon are
   * skipped when no value is known.
   */
  private fun ensureRegistryEntry(uninstallId: String, toolInstance: ToolInstance) {
    Logger.debug("Updating registry entries for tool '${toolInstance.channel.installationDirectory}'")

    val hive = Win32Registry.Hive.HKCU
    val path = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$uninstallId"
    val availableTool = availableTools.value.get(
      toolId = toolInstance.tool.toolId,
      versionName = toolInstance.tool.versionName,
      buildNumber = toolInstance.tool.buildNumber
    )

    win32Registry.writeValue(hive, path, "DisplayVersion", toolInstance.tool.versionName)
    win32Registry.writeValue(hive, path, "EstimatedSize",
      calculateWindowsDirSize(fileSystem, toolInstance.channel.installationDirectory))
    availableTool?.let { win32Registry.writeValue(hive, path, "HelpLink", it.tool.homeUrl) }
    win32Registry.writeValue(hive, path, "InstallDate", clock.now().toString(windowsInstallDateFormatter))
    win32Registry.writeValue(hive, path, "NoRepair", 1)

    fileSystem.getIconPath(toolInstance)?.let {
      win32Registry.writeValue(hive, path, "DisplayIcon", it)
    }

    win32Registry.writeValue(hive, path, "DisplayName",
      displayNameWithoutVersion(toolInstance.channel, toolInstance.tool))
    win32Registry.writeValue(hive, path, "InstallLocation",
      toolInstance.channel.installationDirectory.toString())

    // ModifyPath points at the currently running application's executable.
    val fullPath = OS.getApplicationExecutable().absolutePath
    win32Registry.writeValue(hive, path, "ModifyPath", fullPath)
    // The vendor name comes from the matching available tool, with a fixed publisher used when no
    // match is found.
    val publisher = availableTool?.tool?.vendor?.name ?: "JetBrains s.r.o."
    win32Registry.writeValue(hive, path, "Publisher", publisher)

    // The Toolbox build number marks the entry as managed by Toolbox
    win32Registry.writeValue(hive, path, "ManagedByToolbox", Build.buildNumber.toString())
    // These deletions run last, so a key written here ends with ModifyPath but no UninstallString;
    // configure matches this by storing a null uninstallString.
    win32Registry.deleteValue(hive, path, "NoModify")
    win32Registry.deleteValue(hive, path, "UninstallString")
  }

  /**
   * Returns the icon path for the tool: the launch command (or its external icon) if there is one,
   * otherwise the single .exe file in the installation directory, or null if there isn't exactly one.
   */
  internal fun FileSystem.getIconPath(toolInstance: ToolInstance): String? {
    return when (val launchCommand = toolInstance.tool.launchCommand) {
      null -> {
        val contents = list(toolInstance.channel.installationDirectory)
          .filter { file -> file.name.endsWith(".exe", ignoreCase = true) }
        // singleOrNull gives null for zero or for several .exe files, so two executables in the
        // directory mean no icon.
        val iconCandidate = contents.singleOrNull()

        if (iconCandidate != null) {
          iconCandidate.toString()
        } else null.also {
          Logger.debug {
            "Not single .exe file: ${contents.joinToString()} " +
              "for tool '${toolInstance.channel.installationDirectory}'"
          }
        }
      }
      else -> {
        // The launch command is resolved against the install directory, and the executable path
        // itself is the fallback when there is no external icon.
        val iconPath = toolInstance.channel.installationDirectory.resolve(launchCommand).toString()
        Win32Integration.getExternalIconPathForExecutable(iconPath) ?: iconPath
      }
    }
  }

  /**
   * Directory size in kilobytes, as written to the EstimatedSize registry value.
   */
  private fun calculateWindowsDirSize(fileSystem: FileSystem, dir: Path): Int {
    val sizeBytes = fileSystem.calculateDirSizeBytes(dir)
    // Integer division truncates, so 1,500,000 bytes becomes 1464 KB.
    return (sizeBytes / 1024).toInt()
  }

  internal fun generateUninstallId(toolId: ApplicationType): String {
    // A random UUID makes each new id distinct, and the leading prefix is what isManagedByToolbox
    // checks.
    return "JetBrains Toolbox ($toolId) ${UUID.randomUUID()}"
  }

  internal fun isManagedByToolbox(uninstallId: String) = uninstallId.startsWith("JetBrains Toolbox ")
}
