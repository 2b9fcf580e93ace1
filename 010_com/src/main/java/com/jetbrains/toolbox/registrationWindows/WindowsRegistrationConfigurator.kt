/*
 * Registers installed tools in the current user's Windows uninstall registry. configure either
 * adopts an uninstall entry that installedAppScanner already found for a freshly detected tool, or
 * writes and refreshes an entry of its own through ensureRegistryEntry. In both cases it records
 * the id and ownership as a WindowsRegistrationChannelExtension on a copy of the tool instance.
 * getIconPath supplies the DisplayIcon value, and generateUninstallId creates new keys.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.tools.model.withExtension
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import okio.FileSystem
import org.tinylog.kotlin.Logger

class WindowsRegistrationConfigurator(
	private val win32Registry: Win32Registry,
	private val installedAppScanner: WindowsInstalledAppScanner,
	private val availableTools: StateFlow<AvailableTools>,
	private val clock: Clock,
	private val fileSystem: FileSystem
) : OsIntegration, UniversalToolConfigurator {
	private val windowsInstallDateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

	override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
		// A tool counts as just detected only when its history source is Detected and no builds
		// have been recorded yet.
		val justDetected = toolInstance.channel.history.source == InstallSource.Detected && toolInstance.channel.history.toolBuilds.isEmpty()
		val existingApp = installedAppScanner.findApp(toolInstance.channel.installationDirectory)
		Logger.debug("Tool '${toolInstance.channel.installationDirectory}': justDetected=$justDetected, existingApp=${existingApp}")
		// An existing entry for a just-detected tool is only recorded, never rewritten, and its
		// own uninstall string is kept.
		val windowsRegistrationChannelExtension = if (justDetected && existingApp != null) {
			val managedByToolbox = existingApp.managedByToolbox != null
			Logger.debug("Tool '${toolInstance.channel.installationDirectory}': managedByToolbox=$managedByToolbox")
			WindowsRegistrationChannelExtension(
				uninstallId = existingApp.id,
				managedByToolbox = managedByToolbox,
				uninstallString = existingApp.uninstallString,
			)
		} else {
			// The id is taken from the scanned app first, then from the stored extension, and only
			// then newly generated, so repeated calls reuse the same registry key.
			val uninstallId = existingApp?.id
				?: (toolInstance.channel.getWindowsRegistrationExtension()?.uninstallId
					?: generateUninstallId(toolInstance.tool.toolId))
			ensureRegistryEntry(
				uninstallId,
				toolInstance
			)
			// uninstallString is null because ensureRegistryEntry deletes the UninstallString
			// value.
			WindowsRegistrationChannelExtension(
				uninstallId = uninstallId,
				managedByToolbox = true,
				uninstallString = null
			)
		}
		return toolInstance.copy(channel = toolInstance.channel.withExtension(windowsRegistrationChannelExtension))
	}

	private fun ensureRegistryEntry(
		uninstallId: String,
		toolInstance: ToolInstance,
	) {
		Logger.debug("Updating registry entries for tool '${toolInstance.channel.installationDirectory}'")
		val key = Win32Registry.Hive.HKCU
		val subKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$uninstallId"

		// matchingTool may be null, in which case HelpLink is skipped and Publisher falls back to
		// the fixed name.
		val matchingTool = availableTools.value.get(toolInstance.tool.toolId, toolInstance.tool.versionName, toolInstance.tool.buildNumber)

		win32Registry.writeValue(key, subKey, "DisplayVersion", toolInstance.tool.versionName)
		// The size is given in kibibytes, so a 2 GiB directory is stored as 2097152.
		win32Registry.writeValue(key, subKey, "EstimatedSize", fileSystem.calculateSizeRecursively(toolInstance.channel.installationDirectory).kibibytes.toInt())
		matchingTool?.let {
			win32Registry.writeValue(key, subKey, "HelpLink", it.tool.homeUrl)
		}
		// The date is formatted as yyyyMMdd from the clock at call time, so it is rewritten on
		// each refresh.
		win32Registry.writeValue(key, subKey, "InstallDate", clock.now().toString(windowsInstallDateFormatter))
		win32Registry.writeValue(key, subKey, "NoRepair", 1)

		fileSystem.getIconPath(toolInstance)?.let {
			win32Registry.writeValue(key, subKey, "DisplayIcon", it)
		}

		// The cast throws ClassCastException if the tool is not an EphemeralTool.
		win32Registry.writeValue(key, subKey, "DisplayName", toolInstance.channel.displayNameWithoutVersion(toolInstance.tool as EphemeralTool))
		win32Registry.writeValue(key, subKey, "InstallLocation", toolInstance.channel.installationDirectory.toString())
		win32Registry.writeValue(key, subKey, "ModifyPath", OS.getApplicationExecutable().toString())
		win32Registry.writeValue(key, subKey, "Publisher", matchingTool?.tool?.vendor?.name ?: "JetBrains s.r.o.")
		win32Registry.writeValue(key, subKey, "ManagedByToolbox", Build.buildNumber.toString())
		// Removing these values keeps stale NoModify or UninstallString data from an earlier
		// writer out of the refreshed entry.
		win32Registry.deleteValue(key, subKey, "NoModify")
		win32Registry.deleteValue(key, subKey, "UninstallString")
	}

	/**
	 * Resolves the icon path for the tool instance by either:
	 * 1. Using the launch command's associated icon if available
	 * 2. Looking for a single .exe file in the installation directory
	 * 3. Using no icon if neither of the above works
	 *
	 */
	internal fun FileSystem.getIconPath(toolInstance: ToolInstance): String? {
		// The launch command is resolved against the installation directory, and the executable
		// itself is the fallback when no external icon is found.
		return toolInstance.tool.launchCommand?.let { executable ->
			val resolvedExecutable = toolInstance.channel.installationDirectory.resolve(executable)
			val executablePath = resolvedExecutable.toString()
			Win32Integration.getExternalIconPathForExecutable(executablePath) ?: executablePath
		} ?: run {
			val installationDirectory = toolInstance.channel.installationDirectory
			// Only the top level of the installation directory is scanned, and the .exe match
			// ignores case.
			val allExecutables = list(installationDirectory).filter { path -> path.name.endsWith(".exe", ignoreCase = true) }
			// Zero or several executables give null, so no DisplayIcon is written.
			allExecutables.singleOrNull()?.toString().also {
				if (it == null) {
					Logger.debug { "Not single .exe file: ${allExecutables.joinToString()} for tool '$installationDirectory'" }
				}
			}
		}
	}

	/**
	 * The random UUID makes every call return a distinct id, which is why configure stores and
	 * reuses it.
	 */
	internal fun generateUninstallId(toolId: ApplicationType) = "JetBrains Toolbox (${toolId}) ${UUID.randomUUID()}"
}
