package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.SharedFlow
import kotlin.Pair

interface AvailableToolsFacade {
  val tools: Tools
  val builds: Builds
  fun observeAvailableToolsVersion(): SharedFlow<Long>

  /**
   * Each pair of queries splits a one-result call from a list call over the same ToolPredicate and
   * AvailableToolsVersion.
   */
  interface Tools {
    suspend fun queryTool(
      id: ToolPredicate,
      version: AvailableToolsVersion,
    ): QueryResult<ToolWithVersions>
    suspend fun queryTools(
      id: ToolPredicate,
      version: AvailableToolsVersion,
    ): QueryResult<Pair<List<ToolWithVersions>, Boolean>>
    suspend fun queryToolInfo(
      id: ToolPredicate,
      version: AvailableToolsVersion,
    ): QueryResult<AvailableTool>
    suspend fun queryToolsInfo(
      id: ToolPredicate,
      version: AvailableToolsVersion,
    ): QueryResult<Pair<List<AvailableTool>, Boolean>>
  }

  /**
   * The predicate types separate the two calls: Single yields one build and Multiple yields a
   * list.
   */
  interface Builds {
    suspend fun queryBuild(
      buildPredicate: BuildPredicate.Single,
      version: AvailableToolsVersion,
    ): QueryResult<ToolBuild>
    suspend fun queryBuilds(
      buildPredicate: BuildPredicate.Multiple,
      version: AvailableToolsVersion,
    ): QueryResult<List<ToolBuild>>
  }
}
