package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.getCustomVmOptionsPath
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Removes the custom .vmoptions file kept beside the installation directory of an IntelliJ-based
 * tool, which removing the installation directory leaves behind.
 */
class IntelliJUninstallHandler(private val fileSystem: FileSystem) : ToolUninstallHandler {
  override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
    if (toolInstance.tool.intellijExtension == null) return UninstallResult.NotSupported
    val vmOptions = toolInstance.channel.getCustomVmOptionsPath()
    Logger.debug("Deleting custom VM options $vmOptions")
    fileSystem.delete(vmOptions)
    return UninstallResult.Success
  }
}
