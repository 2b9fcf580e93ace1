package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * The name of the .vmoptions file of a launcher script: "idea64.vmoptions" for "idea", and
 * "idea.vmoptions" on macOS.
 */
fun generateVmOptionsName(shellScriptName: String): String =
  if (OS.isMac) "$shellScriptName.vmoptions" else "${shellScriptName}64.vmoptions"

/**
 * The .vmoptions file kept beside the installation directory of the channel, used when the channel
 * doesn't use the default location.
 */
fun Channel.getCustomVmOptionsPath(): Path = "$installationDirectory.vmoptions".toPath()

/**
 * The .vmoptions file in the default config directory of the tool, named after its launcher; null
 * for tools without one.
 */
fun InstalledTool.getDefaultVmOptionsPath(): Path? {
  val configDirectory = intellijExtension?.defaultConfigDirectories?.config?.expanded ?: return null
  val launcherName = launchCommandDefault?.name?.substringBefore('.')?.removeSuffix("64") ?: return null
  return configDirectory.resolve(generateVmOptionsName(launcherName))
}

/**
 * The .vmoptions file the IDE of this instance reads; null for tools that are not IntelliJ-based.
 * Without a channel extension yet, the custom file when it exists, else the default one.
 */
val ToolInstance.vmoptionsPath: Path?
  get() {
    val defaultLocation = channel.intellij?.defaultVmOptionsLocation ?: !FileSystem.SYSTEM.exists(channel.getCustomVmOptionsPath())
    return if (defaultLocation) tool.getDefaultVmOptionsPath() else channel.getCustomVmOptionsPath()
  }
