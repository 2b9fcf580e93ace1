/*
 * Keeps a tool's custom VM options file with the tool when its installation directory changes. On
 * construction it launches a collector in the given scope on the transition flow. The collector
 * keeps only transitions whose installation directory differs and whose next state reports a
 * non-default VM options location. It then moves the file from the previous state's path to the
 * path computed for the next state.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import okio.FileSystem

class CustomVmOptionsRenamer(
  transitions: SharedFlow<TransitionEvent<ChannelState, ChannelEvent>>,
  private val fileSystem: FileSystem,
  coroutineScope: CoroutineScope,
) {
  init {
    coroutineScope.launch {
      transitions
        // Only installation directory changes of tools with custom VM options matter
        .filter { (prev, next) ->
          prev.channel.installationDirectory != next.channel.installationDirectory &&
            next.channel.intellij?.defaultVmOptionsLocation == false
        }
        .collect { (prev, next) -> moveVmOptionsToNewDirectory(next, prev) }
    }
  }

  /**
   * Builds a ToolInstance for each state to resolve both paths. It returns without moving if
   * either tool is not an InstalledTool, either path is null, or no file exists at the old path.
   */
  private fun moveVmOptionsToNewDirectory(next: ChannelState, prev: ChannelState) {
    val prevTool = prev.tool as? InstalledTool ?: return
    val currentVmOptionsPath = getVmoptionsPath(ToolInstance(prev.channel, prevTool)) ?: return
    if (fileSystem.exists(currentVmOptionsPath)) {
      val nextTool = next.tool as? InstalledTool ?: return
      val newVmOptionsPath = getVmoptionsPath(ToolInstance(next.channel, nextTool)) ?: return
      // Exceptions from atomicMove are not caught here, so one ends the collecting coroutine and
      // later transitions are not handled.
      fileSystem.atomicMove(currentVmOptionsPath, newVmOptionsPath)
    }
  }
}
