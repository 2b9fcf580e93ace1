/*
 * Keeps installed IntelliJ-based tools configured after install, update, refresh or reconfigure;
 * all four entry points funnel into one private configure routine. That routine copies an
 * immutable ToolInstance step by step. It fills in a major version parsed from the build number,
 * then default config directories taken from the feed or guessed from the stable build. It then
 * edits the tool's .vmoptions file, raising -Xmx to a memory-based default and stamping the
 * managing executable path. Values read back from the edited file are stored in the returned
 * instance's channel and tool extensions.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.computeDefaultXmxForIntelliJ
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import org.tinylog.kotlin.Logger

import kotlinx.coroutines.flow.StateFlow

class IntelliJConfigurator(
  private val availableTools: StateFlow<AvailableTools>,
  private val vmOptionsManager: VmOptionsManager,
  private val systemInfoProvider: SystemInfoProvider,
  private val executablePathProvider: ExecutablePathProvider,
) : ToolInstallConfigurator,
  ToolReconfigurator,
  ToolRefreshHandler,
  ToolUpdateConfigurator {

  override val priority: ToolConfigurator.Priority = ToolConfigurator.Priority.HIGH

  /**
   * Declares that this configurator runs after the side effect that settles where the .vmoptions
   * file lives, since configure reads vmoptionsPath.
   */
  override val runAfter: List<SideEffect> = listOf(VmOptionsFileLocationSideEffect)

  override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance = configure(toolInstance)

  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance? = configure(toolInstance = toolInstance)

  override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance = configure(toolInstance = toolInstance)

  override suspend fun configureAfterUpdate(
    toolInstance: ToolInstance,
    previousToolInstance: ToolInstance,
  ): ToolInstance {
    // A changed .vmoptions path means the update moved the options file, so notification
    // properties carried over from the old setup are cleared.
    val portFilePathChanged = toolInstance.vmoptionsPath != previousToolInstance.vmoptionsPath
    return configure(toolInstance = toolInstance, shouldResetPortFile = portFilePathChanged)
  }

  /**
   * Returns the input untouched for tools unknown to the feed or lacking IntelliJ properties, and
   * returns the partly updated instance if no .vmoptions path exists.
   */
  private suspend fun configure(toolInstance: ToolInstance, shouldResetPortFile: Boolean = false): ToolInstance {
    val availableTool = availableTools.value.tools[toolInstance.tool.toolId]
    if (availableTool == null || availableTool.tool.intelliJProperties == null) {
      return toolInstance
    }
    var res = toolInstance

    detectMajorVersion(res)?.let { majorVersion ->
      res = res.copy(tool = res.tool.copy(majorVersion = majorVersion))
    }

    // An already stored defaultConfigDirectories wins over the detected one. The empty defaultXmx
    // placeholder is replaced when the tool extension is rebuilt at the end.
    detectDefaultConfigDirectories(availableTool, res)?.let { defaultConfigDirectories ->
      val newTool = res.tool.withExtension { oldExt: IntelliJToolExtension? ->
        IntelliJToolExtension(oldExt?.defaultConfigDirectories ?: defaultConfigDirectories, oldExt?.defaultXmx ?: "")
      }
      res = res.copy(tool = newTool)
    }

    val propsFilePath = res.vmoptionsPath ?: run {
      Logger.error(".vmoptions file path is null for $res")
      return res
    }

    // The default heap size is derived from the machine's total memory, and it also serves as the
    // validation rule for the edit.
    val xmx = VmOption.createXmxOption(
      computeDefaultXmxForIntelliJ(systemInfoProvider.totalMemory)
    )

    // Inside the lambda the receiver is the editor, so the property calls apply to the file being
    // edited.
    val vmOptionsFile = vmOptionsManager.edit(propsFilePath, VmOptionsManager.ValidationRules(xmx)) {
      ensureXmx(this, xmx)
      setSystemProperty("ide.managed.by.toolbox", executablePathProvider.absolutePath)
      if (shouldResetPortFile) {
        removeSystemProperty("toolbox.notification.token")
        removeSystemProperty("toolbox.notification.portFile")
      }
    }

    // The heap value is read back after editing, so a larger value already set in the file is
    // preserved and reported instead of the default.
    val existingXmx = vmOptionsFile.xmx

    val effectiveVmOptions = vmOptionsFile.getIDEDirectories()

    // The channel extension records the effective heap and IDE directories from the file. The tool
    // extension keeps the config directories set above and stores the computed default heap.
    return res.copy(
      channel = res.channel.withExtension { oldExt: IntelliJChannelExtension? ->
        (oldExt ?: IntelliJChannelExtension()).copy(xmx = existingXmx?.value, ideDirectories = effectiveVmOptions)
      },
      tool = res.tool.withExtension { oldExt: IntelliJToolExtension? ->
        IntelliJToolExtension(oldExt?.defaultConfigDirectories, xmx.value)
      }
    )
  }

  private fun detectMajorVersion(toolInstance: ToolInstance): ApplicationMajorVersion? {
    if (toolInstance.tool.majorVersion != null) {
      return toolInstance.tool.majorVersion
    }
    return detectMajorVersion(toolInstance.tool.buildNumber)
  }

  /**
   * Reads a three-digit first build component as a year and release: "231" gives v = 231, so the
   * name is "20" + 23 + "." + 1 = "2023.1" and the number is 231000. Components of any other
   * length or non-numeric ones yield null.
   */
  private fun detectMajorVersion(build: BuildNumber): ApplicationMajorVersion? {
    val firstComponent = build.components.firstOrNull() ?: return null
    if (firstComponent.length != 3) return null
    val v = try {
      firstComponent.toInt()
    } catch (e: NumberFormatException) {
      return null
    }
    return ApplicationMajorVersion("20${v / 10}.${v % 10}", v * 1000)

  }

  private fun detectDefaultConfigDirectories(
    availableTool: ToolWithVersions,
    toolInstance: ToolInstance,
  ): DefaultConfigDirectories? {
    val toolId = toolInstance.tool.toolId
    val buildNumber = toolInstance.tool.buildNumber

    // first look at the individual build for config directories
    val buildConfigDirs = availableTool.versions.asSequence()
      .flatMap { it.builds }
      .firstOrNull { it.id == buildNumber }
      ?.intelliJProperties
      ?.defaultConfigDirectories

    if (buildConfigDirs != null) {
      return buildConfigDirs
    }

    // if we don't have configDirs in the build info try to guess them
    val ourToolMajorVersion = toolInstance.tool.majorVersion?.let {
      // Android Studio needs its name rebuilt from the build number; other tools use the stored
      // major version name directly.
      resolveVersionName(it, toolId, toolInstance.tool.buildNumber)
    } ?: return null

    if (buildNumber < BuildNumber("201")) { // 192 is 2019.2
      return null
    }
    // No guess is attempted for the client application; it only gets directories listed explicitly
    // in its build info.
    if (toolId == WellKnownApplications.jetBrainsClient) {
      return null
    }

    try {
      Logger.debug("Trying to guess config directories for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

      // The stable build acts as a template: its directory paths contain its own version name,
      // which is swapped for this tool's.
      val referenceToolBuild = availableTool.stableToolBuild

      Logger.debug("Using ${referenceToolBuild.displayName} as reference for guessing config directories")
      val referenceToolConfigDirs = referenceToolBuild.build
        .intelliJProperties
        ?.defaultConfigDirectories
        ?: return null

      val referenceToolMajorVersion = resolveVersionName(
        referenceToolBuild.version.majorVersion,
        toolId,
        referenceToolBuild.build.id
      ) ?: return null

      Logger.debug("Using $ourToolMajorVersion as major version of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

      // For example, with a reference name "2023.2" and ours "2023.1", each path has its first
      // "2023.2" replaced by "2023.1". Any path lacking the reference name throws
      // IllegalStateException, which is caught below.
      return referenceToolConfigDirs.copy(
        system = referenceToolConfigDirs.system.value.replaceFirstOrFail(referenceToolMajorVersion, ourToolMajorVersion),
        config = referenceToolConfigDirs.config.value.replaceFirstOrFail(referenceToolMajorVersion, ourToolMajorVersion),
        logs = referenceToolConfigDirs.logs.value.replaceFirstOrFail(referenceToolMajorVersion, ourToolMajorVersion),
        plugins = referenceToolConfigDirs.plugins.value.replaceFirstOrFail(referenceToolMajorVersion, ourToolMajorVersion),
      )
    } catch (e: IllegalStateException) {
      // A failed substitution makes the whole guess return null rather than a mix of rewritten and
      // untouched paths.
      Logger.warn(e, "Config directory guess failed")
      return null
    }
  }

  private fun resolveVersionName(
    majorVersion: ApplicationMajorVersion,
    toolId: ApplicationType,
    buildNumber: BuildNumber,
  ): String? {
    return if (toolId == WellKnownApplications.androidStudio) {
      // Android Studio's version name is derived from its build number
      detectMajorVersion(buildNumber)?.name
    } else {
      majorVersion.name
    }
  }

  /**
   * Leaves an existing -Xmx that is at least the default and overwrites only a missing or smaller
   * one, so user-raised heap sizes survive.
   */
  private fun ensureXmx(editor: VmOptionsEditor, defaultXmx: VmOption.Xmx): VmOption.Xmx {
    val existingXmx = editor.xmx
    if (existingXmx != null && existingXmx >= defaultXmx) {
      return existingXmx
    }
    editor.applyVmOption(defaultXmx)
    return defaultXmx
  }

  companion object {
    /**
     * check throws IllegalStateException when oldValue is absent, and only the first occurrence is
     * replaced.
     */
    internal fun String.replaceFirstOrFail(oldValue: String, newValue: String): PathWithVariables {
      check(this.contains(oldValue)) { "Path substitution is impossible. '$this' doesn't contain substring '$oldValue'" }
      return PathWithVariables(replaceFirst(oldValue, newValue))
    }
  }
}
