/*
 * Resolves the configuration, plugins and logs directories of an installed IDE instance. Each
 * public method gets a provider for the instance's vmoptions file from VmOptionsManager and reads
 * one system property. If the property is set, its value is expanded through PathWithVariables.
 * Otherwise the method falls back to the matching default directory entry in the tool's IntelliJ
 * extension.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.getExpanded
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

class IntellijDirectoriesPathResolverImpl(private val vmOptionsManager: VmOptionsManager): IntellijDirectoriesPathResolver {

  override suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance): Path? {
    // Without a vmoptions path the result is null, and the tool defaults are not consulted either.
    val vmOptionsPath = toolInstance.vmoptionsPath ?: return null
    val provider = vmOptionsManager.createProvider(vmOptionsPath)
    val configurationDirectoryFromVmOptions = provider.getSystemProperty("idea.config.path")
    if (configurationDirectoryFromVmOptions != null) {
      // An explicit property takes precedence over the defaults. Unlike the fallback, its value is
      // expanded without a blank check.
      return PathWithVariables(configurationDirectoryFromVmOptions.value).getExpanded()
    } else {
      return getDefaultIntelliJConfigurationDirectoryPath(toolInstance.tool)
    }
  }

  override suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance): Path? {
    val vmOptionsPath = toolInstance.vmoptionsPath ?: return null
    val provider = vmOptionsManager.createProvider(vmOptionsPath)
    val pluginsDirectoryFromVmOptions = provider.getSystemProperty("idea.plugins.path")
    if (pluginsDirectoryFromVmOptions != null) {
      return PathWithVariables(pluginsDirectoryFromVmOptions.value).getExpanded()
    } else {
      return getDefaultIntelliJPluginsDirectoryPath(toolInstance.tool)
    }
  }

  override suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? {
    val vmOptionsPath = toolInstance.vmoptionsPath ?: return null
    val provider = vmOptionsManager.createProvider(vmOptionsPath)
    val logsDirectoryFromVmOptions = provider.getSystemProperty("idea.log.path")
    if (logsDirectoryFromVmOptions != null) {
      return PathWithVariables(logsDirectoryFromVmOptions.value).getExpanded()
    } else {
      return getDefaultIntelliJLogsDirectoryPath(toolInstance.tool)
    }
  }

  /**
   * A blank default entry yields null instead of being expanded, so callers see "no directory"
   * rather than an expanded empty path.
   */
  private fun PathWithVariables.expandIfNotBlank(): Path? {
    return if(this.value.isBlank()) null else getExpanded()
  }

  private fun getDefaultIntelliJConfigurationDirectoryPath(tool: InstalledTool): Path? {
    // Any missing link in this chain gives null: no extension, no default directories, or no
    // config entry.
    return tool.intellijExtension?.defaultConfigDirectories?.getConfig()?.expandIfNotBlank()
  }

  private fun getDefaultIntelliJPluginsDirectoryPath(tool: InstalledTool): Path? {
    return tool.intellijExtension?.defaultConfigDirectories?.getPlugins()?.expandIfNotBlank()
  }

  private fun getDefaultIntelliJLogsDirectoryPath(tool: InstalledTool): Path? {
    return tool.intellijExtension?.defaultConfigDirectories?.getLogs()?.expandIfNotBlank()
  }

}
