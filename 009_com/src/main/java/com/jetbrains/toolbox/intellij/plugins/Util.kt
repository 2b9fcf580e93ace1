/*
 * Resolves the config, plugin and log directories of IntelliJ-based tools. The ToolInstance
 * functions look in the instance's vmoptions file for an idea.config.path or idea.plugins.path
 * system property. When that property is absent, they fall back to the tool's default config
 * directories, with environment variables expanded. The log directory comes from the channel's
 * data location when it has one, and otherwise from the tool's configured logs setting.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.Path
import okio.Path.Companion.toPath

/**
 * Null when the tool has no IntelliJ extension or that extension has no default config
 * directories.
 */
val InstalledTool.intelliJPluginsPath: Path?
  get() = getIntellijExtension()?.defaultConfigDirectories?.let { configDirectories ->
    (configDirectories.plugins.expandEnvironmentVariables().toPath())
  }

val InstalledTool.intelliJConfigDirectory: Path?
  get() = getIntellijExtension()?.defaultConfigDirectories?.let { configDirectories ->
    (configDirectories.config.expandEnvironmentVariables().toPath())
  }

fun ToolInstance.getIntelliJConfigDirectory(
  vmOptionsManager: VmOptionsManager,
): Path? {
  // Without a vmoptions path the result is null, and the tool's default directory is not tried.
  val vmOptionsFile = getVmoptionsPath() ?: return null

  val configLocation = vmOptionsManager.createEditor(vmOptionsFile).getSystemProperty("idea.config.path")

  // A property value is used verbatim, with no environment variable expansion. For example,
  // -Didea.config.path=/a/b gives /a/b.
  return configLocation?.value?.let { it.toPath() } ?: tool.intelliJConfigDirectory
}

fun ToolInstance.getIntelliJPluginDirectory(
  vmOptionsManager: VmOptionsManager,
): Path? {
  val vmOptionsFile = getVmoptionsPath() ?: return null

  val configLocation = vmOptionsManager.createEditor(vmOptionsFile).getSystemProperty("idea.plugins.path")

  return configLocation?.value?.let { it.toPath() } ?: tool.intelliJPluginsPath
}

val ChannelState.intelliJLogDirectory: Path?
  get() {
    // A data location such as /d takes precedence and yields /d/system/log.
    channel.intellij?.dataLocation?.let {
      return (it / "system" / "log")
    }

    tool.intellijExtension?.defaultConfigDirectories?.let { configDirectories ->
      configDirectories.logs?.let { configPath ->
        if (configPath.isBlank()) {
          return null
        }

        return configPath.expandEnvironmentVariables().toPath()
      }
    }

    return null
  }
