/*
 * Keeps a JSON file on disk that mirrors the installed tools. At construction it starts a
 * coroutine that watches the ordered tool list. Each emission becomes a ToolboxState, enriched
 * with metadata from the available-tools feed, and is written pretty-printed to stateFile only
 * when it differs from the previous state. Write errors are logged, and watching goes on.
 */
package com.jetbrains.toolbox.state

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.state.model.Tool
import com.jetbrains.toolbox.state.model.ToolboxState
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import com.jetbrains.toolbox.util.getOrderedTools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.encodeToBufferedSink

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

class SharedStateProvider(
  private val toolManager: ToolManager,
  private val availableToolsFacade: AvailableToolsFacade,
  private val settingsManager: SettingsManager,
  private val fileSystem: FileSystem,
  coroutineScope: CoroutineScope,
  private val stateFile: Path,
) {
  /**
   * encodeDefaults makes fields that still hold their default values appear in the file instead of
   * being omitted.
   */
  private val json = Json {
    encodeDefaults = true
    prettyPrint = true
  }

  init {
    // Rewrite the state file whenever the ordered tool list produces a new state
    coroutineScope.launch {
      // distinctUntilChanged compares whole ToolboxState values, so a new tool ordering that
      // yields an equal state causes no rewrite.
      toolManager.getOrderedTools(settingsManager)
        .map { createState(it) }
        .distinctUntilChanged()
        .collectLatest { writeState(it) }
    }
  }

  /**
   * Exceptions are caught and logged rather than rethrown, so a failed write does not end the
   * collecting coroutine.
   */
  private fun writeState(toolboxState: ToolboxState) {
    try {
      // A root path has no parent, so directory creation is skipped for it.
      stateFile.parent?.let(fileSystem::createDirectories)
      fileSystem.sink(stateFile).buffer().use {
        json.encodeToBufferedSink(toolboxState, it)
      }
    } catch (e: Exception) {
      Logger.error(e, "Couldn't write state to $stateFile")
    }
  }

  private suspend fun createState(tools: List<Pair<ChannelId, ChannelState>>): ToolboxState {
    // A null query result becomes an empty map, so every tag and product code lookup below falls
    // back.
    val providedAvailableTools = availableToolsFacade.tools.queryToolsInfoOrNull(ToolPredicate.All)?.first.orEmpty().associateBy { it.toolId }

    // The tag is the first activation host; a tool with no activation or no hosts maps to null.
    val tags = providedAvailableTools.mapValues { (_, value) -> value.activation?.hosts?.firstOrNull() }
    val productCodes = providedAvailableTools.mapValues { (_, value) ->
      value.intelliJProperties?.productCode
    }
    return ToolboxState(
      1,
      buildNumber = Build.buildNumber,
      apps = tools.mapNotNull { (channelId, channelState) ->
        val tool = channelState.tool as? InstalledTool ?: return@mapNotNull null
        val toolId = tool.toolId.value
        val applicationType = ApplicationType(toolId)

        // With no tag, a tool id "ABC" gets tag "abc". A missing launch command gives an empty
        // path_to_launch.
        Tool(
          channelId = channelId.value,
          tag = tags[applicationType] ?: toolId.lowercase(),
          toolId = toolId,
          productCode = productCodes[applicationType]?.value,
          displayName = channelState.channel.displayNameWithoutVersion(tool),
          version = tool.versionName,
          buildNumber = tool.buildNumber,
          path = channelState.channel.installationDirectory.toString(),
          path_to_launch = ToolInstance(channelState.channel, tool).launchCommand?.toString() ?: ""
        )
      }
    )
  }
}
