package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import org.tinylog.kotlin.Logger

/**
 * Errors are logged and turned into null instead of being thrown. Only the first component of the
 * result pair is returned, and the second is dropped. Version defaults to Current.
 */
suspend fun AvailableToolsFacade.Tools.queryToolOrNull(
    predicate: ToolPredicate,
    version: AvailableToolsVersion = AvailableToolsVersion.Current
): ToolWithVersions? = queryTool(predicate, version).onError { error ->
    Logger.error(error, "Failed to query available tool for version=$version and predicate=$predicate")
}.getOrNullOnError()?.first

/**
 * The returned pair is the first component of the query's result; the outer result's second
 * component is still discarded.
 */
suspend fun AvailableToolsFacade.Tools.queryToolsOrNull(
    predicate: ToolPredicate,
    version: AvailableToolsVersion = AvailableToolsVersion.Current
): Pair<List<ToolWithVersions>, Boolean>? = queryTools(predicate, version).onError { error ->
    Logger.error(error, "Failed to query available tools for version=$version and predicate=$predicate")
}.getOrNullOnError()?.first

suspend fun AvailableToolsFacade.Tools.queryToolInfoOrNull(
    predicate: ToolPredicate,
    version: AvailableToolsVersion = AvailableToolsVersion.Current
): AvailableTool? = queryToolInfo(predicate, version).onError { error ->
    Logger.error(error, "Failed to query available tool info for version=$version and predicate=$predicate")
}.getOrNullOnError()?.first

suspend fun AvailableToolsFacade.Tools.queryToolsInfoOrNull(
    predicate: ToolPredicate,
    version: AvailableToolsVersion = AvailableToolsVersion.Current
): Pair<List<AvailableTool>, Boolean>? = queryToolsInfo(predicate, version).onError { error ->
    Logger.error(error, "Failed to query available tools info for version=$version and predicate=$predicate")
}.getOrNullOnError()?.first

/**
 * Same contract: null on a logged error.
 */
suspend fun AvailableToolsFacade.Builds.queryBuildOrNull(
    predicate: BuildPredicate.Single,
    version: AvailableToolsVersion = AvailableToolsVersion.Current
): ToolBuild? = queryBuild(predicate, version).onError { error ->
    Logger.error(error, "Failed to query tool build for predicate=$predicate and version=$version")
}.getOrNullOnError()?.first

/**
 * A failure yields null rather than an empty list, so callers can tell a failed query apart from
 * one that found no builds.
 */
suspend fun AvailableToolsFacade.Builds.queryBuildsOrNull(
    predicate: BuildPredicate.Multiple,
    version: AvailableToolsVersion = AvailableToolsVersion.Current
): List<ToolBuild>? = queryBuilds(predicate, version).onError { error ->
    Logger.error(error, "Failed to query tool builds for predicate=$predicate and version=$version")
}.getOrNullOnError()?.first
