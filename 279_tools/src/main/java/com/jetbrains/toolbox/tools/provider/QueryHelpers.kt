package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions

/*
 * The queries of the available tools as plain values: null when nothing matches or the query
 * failed.
 */

private fun <T> QueryResult<T>.valueOrNull(): T? = (this as? QueryResult.Found<T>)?.data

suspend fun AvailableToolsFacade.Tools.queryToolOrNull(
  predicate: ToolPredicate,
  version: AvailableToolsVersion = AvailableToolsVersion.Current,
): ToolWithVersions? = queryTool(predicate, version).valueOrNull()

suspend fun AvailableToolsFacade.Tools.queryToolsOrNull(
  predicate: ToolPredicate,
  version: AvailableToolsVersion = AvailableToolsVersion.Current,
): List<ToolWithVersions>? = queryTools(predicate, version).valueOrNull()?.first

suspend fun AvailableToolsFacade.Tools.queryToolInfoOrNull(
  predicate: ToolPredicate,
  version: AvailableToolsVersion = AvailableToolsVersion.Current,
): AvailableTool? = queryToolInfo(predicate, version).valueOrNull()

suspend fun AvailableToolsFacade.Tools.queryToolsInfoOrNull(
  predicate: ToolPredicate,
  version: AvailableToolsVersion = AvailableToolsVersion.Current,
): List<AvailableTool>? = queryToolsInfo(predicate, version).valueOrNull()?.first

suspend fun AvailableToolsFacade.Builds.queryBuildOrNull(
  predicate: BuildPredicate.Single,
  version: AvailableToolsVersion = AvailableToolsVersion.Current,
): ToolBuild? = queryBuild(predicate, version).valueOrNull()

suspend fun AvailableToolsFacade.Builds.queryBuildsOrNull(
  predicate: BuildPredicate.Multiple,
  version: AvailableToolsVersion = AvailableToolsVersion.Current,
): List<ToolBuild>? = queryBuilds(predicate, version).valueOrNull()
