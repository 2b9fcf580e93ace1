/*
 * Configures IntelliJ-based tool instances after install or update. configure looks the tool up in
 * the current snapshot of available tools and leaves non-IntelliJ tools unchanged. It then fills
 * in a guessed major version and attaches default config directories, either from the feed or
 * derived from the stable build. Next it edits the .vmoptions file: it raises Xmx to a default
 * based on total memory, records the executable path and saves. Finally it stores the effective
 * memory and data location in the channel and tool extensions. Each step works on immutable copies
 * of the instance.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.computeDefaultXmxForIntelliJ
import com.jetbrains.toolbox.intellij.vmoptions.getDataLocation
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class IntelliJConfigurator(
	private val availableTools: StateFlow<AvailableTools>,
	private val vmOptionsManager: VmOptionsManager,
	private val systemInfoProvider: SystemInfoProvider,
	private val executablePathProvider: ExecutablePathProvider,
) : ToolInstallConfigurator, ToolUpdateConfigurator {
	override val priority: ToolConfigurator.Priority
		get() = ToolConfigurator.Priority.HIGH

	override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
		// availableTools is read once, so later updates to the flow do not affect this call;
		// unknown tools are returned as given.
		val availableTool = availableTools.value.tools[toolInstance.tool.toolId] ?: return toolInstance
		if (availableTool.tool.intelliJProperties == null) return toolInstance

		var res = toolInstance

		// guess the major version from the build number if it is missing
		val majorVersion = detectMajorVersion(res)
		// The major version must be set before detectDefaultConfigDirectories runs, because
		// guessing directories needs its name.
		if (majorVersion != null) {
			res = res.copy(tool = res.tool.copy(majorVersion = majorVersion))
		}

		val defaultConfigDirectories = detectDefaultConfigDirectories(availableTool, res)

		if (defaultConfigDirectories != null) {
			// An existing IntelliJToolExtension keeps its own directories and gets the detected
			// ones only where it has none; otherwise a new extension is appended. defaultXmx set
			// here is overwritten when the result is built at the end.
			res = res.copy(
				tool =
					if (res.tool.extensions.any { it is IntelliJToolExtension }) {
						res.tool.copy(
							extensions =
								res.tool.extensions.map {
									if (it is IntelliJToolExtension) {
										IntelliJToolExtension(
											defaultConfigDirectories = it.defaultConfigDirectories ?: defaultConfigDirectories,
											defaultXmx = it.defaultXmx ?: "",
										)
									} else {
										it
									}
								},
						)
					} else {
						res.tool.copy(
							extensions =
								res.tool.extensions +
									IntelliJToolExtension(
										defaultConfigDirectories = defaultConfigDirectories,
										defaultXmx = "",
									),
						)
					},
			)
		}

		// Without a .vmoptions path, the instance is returned with only the major version and
		// directories applied; no file is edited.
		val vmoptionsPath =
			res.vmoptionsPath ?: run {
				Logger.error(".vmoptions file path is null for $res")
				return res
			}
		val defaultXmx = VmOption.createXmxOption(computeDefaultXmxForIntelliJ(systemInfoProvider.totalMemory))

		val editor = vmOptionsManager.createEditor(vmoptionsPath)

		// Xmx is settled before saving, so the written file and the platformData passed to
		// validateAndSave carry the same value.
		val xmx = ensureXmx(editor, defaultXmx)
		editor.setSystemProperty("ide.managed.by.toolbox", executablePathProvider.absolutePath)

		vmOptionsManager.validateAndSave(
			file = vmoptionsPath,
			newValues = editor,
			platformData =
				IntelliJPlatformData(
					xmx = xmx.toString(),
				),
		)

		// Read after the editor's changes, so the data location reflects the state that was just
		// saved.
		val dataLocation = editor.getDataLocation()
		// The channel extension gets the effective Xmx, which may be a larger value the user
		// already had, while the tool extension gets the computed default. When directories were
		// detected in this call, they replace the ones stored in an existing tool extension.
		return res.copy(
			channel =
				if (res.channel.extensions.any { it is IntelliJChannelExtension }) {
					res.channel.copy(
						extensions =
							res.channel.extensions.map {
								if (it is IntelliJChannelExtension) {
									it.copy(
										defaultMemoryMb = xmx.value,
										dataLocation = dataLocation,
									)
								} else {
									it
								}
							},
					)
				} else {
					res.channel.copy(
						extensions =
							res.channel.extensions + IntelliJChannelExtension().copy(defaultMemoryMb = xmx.value, dataLocation = dataLocation),
					)
				},
			tool =
				if (res.tool.extensions.any { it is IntelliJToolExtension }) {
					res.tool.copy(
						extensions =
							res.tool.extensions.map {
								if (it is IntelliJToolExtension) {
									IntelliJToolExtension(
										defaultXmx = defaultXmx.value,
										defaultConfigDirectories = defaultConfigDirectories ?: it.defaultConfigDirectories,
									)
								} else {
									it
								}
							},
					)
				} else {
					res.tool.copy(
						extensions =
							res.tool.extensions +
								IntelliJToolExtension(
									defaultXmx = defaultXmx.value,
									defaultConfigDirectories = defaultConfigDirectories,
								),
					)
				},
		)
	}

	/**
	 * Returns the tool's major version, or guesses it from a three-digit first build number component,
	 * e.g. 211 -> 2021.1.
	 */
	private fun detectMajorVersion(toolInstance: ToolInstance): ApplicationMajorVersion? {
		if (toolInstance.tool.majorVersion != null) {
			return toolInstance.tool.majorVersion
		}
		// Only a first component of exactly three characters is used; an instance with no build
		// components yields null.
		val firstBuildComponent = toolInstance.tool.buildNumber.components.firstOrNull()?.takeIf { it.length == 3 } ?: return null
		val firstComponentAsInt =
			try {
				firstBuildComponent.toInt()
			} catch (e: NumberFormatException) {
				// not a numeric build component
				return null
			}
		// For example, 223 gives "20" + 22 + "." + 3 = "2022.3" with build baseline 223000.
		return ApplicationMajorVersion(
			"20" + firstComponentAsInt / 10 + "." + firstComponentAsInt % 10,
			// 203 -> 203000
			firstComponentAsInt * 1_000,
		)
	}

	/**
	 * Takes the config directories of the matching build from the feed, or derives them from the stable build
	 * by replacing its major version with the tool's one.
	 */
	private fun detectDefaultConfigDirectories(
		availableTool: ToolWithVersions,
		toolInstance: ToolInstance,
	): DefaultConfigDirectories? {
		// The instance's build number must equal a feed build id for the feed's directories to be
		// used.
		val buildNumber = toolInstance.tool.buildNumber

		// if we have config directories in build, use them
		val configDirectoriesFromFeed =
			availableTool.versions
				.asSequence()
				.flatMap { it.builds }
				.find { it.id == buildNumber }
				?.intelliJProperties
				?.defaultConfigDirectories
		if (configDirectoriesFromFeed != null) {
			return configDirectoriesFromFeed
		}

		// otherwise guess them from the stable build
		val ourToolMajorVersion = toolInstance.tool.majorVersion?.name ?: return null
		// Uses BuildNumber ordering, so a build such as 193 is rejected while 201 and later go on
		// to guessing.
		if (buildNumber < BuildNumber("201")) {
			// builds before 201 are not guessed
			return null
		}

		Logger.debug("Trying to guess config directories for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
		val referenceToolBuild =
			availableTool.stableToolBuild
		Logger.debug("Using ${referenceToolBuild.displayName} as reference for guessing config directories")
		val referenceToolConfigDirectories =
			referenceToolBuild.build.intelliJProperties
				?.defaultConfigDirectories ?: return null
		val referenceToolMajorVersion = referenceToolBuild.version.majorVersion.name
		Logger.debug("Using $ourToolMajorVersion as major version of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

		// copy referenceToolConfigDirectories, but replace major version there
		return referenceToolConfigDirectories.copy(
			system = referenceToolConfigDirectories.system.replaceFirst(referenceToolMajorVersion, ourToolMajorVersion),
			config = referenceToolConfigDirectories.config.replaceFirst(referenceToolMajorVersion, ourToolMajorVersion),
			logs = referenceToolConfigDirectories.logs.replaceFirst(referenceToolMajorVersion, ourToolMajorVersion),
			plugins = referenceToolConfigDirectories.plugins.replaceFirst(referenceToolMajorVersion, ourToolMajorVersion),
		)
	}

	/**
	 * Applies [defaultXmx] to the editor if its Xmx is missing or lower, and returns the resulting Xmx.
	 */
	private fun ensureXmx(
		editor: VmOptionsEditor,
		defaultXmx: VmOption.Xmx,
	): VmOption.Xmx {
		val oldXmx = editor.getXmx()
		// Xmx is only ever raised, never lowered. For example, an existing 4096 stays when the
		// default is 2048, while a missing Xmx or an existing 1024 becomes 2048.
		if (oldXmx == null || oldXmx < defaultXmx) {
			editor.applyVmOption(defaultXmx)
			return defaultXmx
		}

		return oldXmx
	}
}
