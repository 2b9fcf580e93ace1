package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool

/**
 * Finds the JetBrains .NET tools (dotPeek, dotMemory, dotTrace, dotCover, ReSharper platforms)
 * installed on this machine.
 */
interface DotNetToolDetector {
  fun detectInstalledDotNetTools(): Set<InstalledDotNetTool>
}
