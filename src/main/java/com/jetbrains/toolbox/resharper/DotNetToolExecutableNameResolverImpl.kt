/*
 * Gives the executable file names to look for for each tool Type, most preferred first. On ARM64
 * the name ending in 64a leads each list. On other architectures arm64Only returns null, and
 * listOfNotNull drops that entry.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool.Type

class DotNetToolExecutableNameResolverImpl(
  private val cpuArch: CpuArch = Platform.cpuArch,
) : DotNetToolExecutableNameResolver {

  private fun arm64Only(name: String) = name.takeIf { cpuArch == CpuArch.ARM64 }

  private val dotPeekNames = listOfNotNull(
    arm64Only("dotPeek64a.exe"),
    "dotPeek64.exe",
  )

  private val dotMemoryNames = listOfNotNull(
    arm64Only("dotMemory.UI.64a.exe"),
    "dotMemory.UI.64.exe",
    "dotMemory64.exe",
  )

  private val dotTraceNames = listOfNotNull(
    arm64Only("dotTrace64a.exe"),
    "dotTrace64.exe",
  )

  private val dotCoverNames = listOfNotNull(
    arm64Only("dotCover.UI.64a.exe"),
    "dotCover.UI.64.exe",
    "dotCover.Shell.exe",
  )

  /**
   * The when covers every Type, so a new Type needs its own list here.
   */
  override fun getExecutableNames(type: Type): Iterable<String> = when (type) {
    Type.DotPeek -> dotPeekNames
    Type.DotMemory -> dotMemoryNames
    Type.DotTrace -> dotTraceNames
    Type.DotCover -> dotCoverNames
  }
}
