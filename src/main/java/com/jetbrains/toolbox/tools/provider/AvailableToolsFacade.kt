/*
 * Declares the query surface for tools and builds that the feed makes available. Each query takes
 * a predicate and an AvailableToolsVersion and returns a QueryResult. The extension functions wrap
 * each query so that errors are logged and turned into null, with the version defaulting to
 * Current. loadToolBuilds and queryVersionsOrNull build on those wrappers, and getStableVersion
 * picks one entry from a version list.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.Pair
import org.tinylog.kotlin.Logger

interface AvailableToolsFacade {
  val tools: Tools
  val builds: Builds
  /** The tools' version lists, queried by tool id through [queryVersionsOrNull]. */
  val versions: Tools get() = tools
  /**
   * The emitted Long values are exposed as a SharedFlow, so collectors get only values emitted
   * after they subscribe, unless the implementation replays.
   */
  fun observeAvailableToolsVersion(): SharedFlow<Long>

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
    fun observeNonCommercialStatus(): StateFlow<Collection<ApplicationType>>
  }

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

/**
 * All six OrNull wrappers follow one pattern. Run the query, with version defaulting to Current.
 * Log any error through onError with the predicate and version. Then return null on error, or else
 * the first component of what getOrNullOnError yields.
 */
suspend fun AvailableToolsFacade.Tools.queryToolOrNull(
    predicate: ToolPredicate,
    version: AvailableToolsVersion = AvailableToolsVersion.Current
): ToolWithVersions? = queryTool(predicate, version).onError { error ->
    Logger.error(error, "Failed to query available tool for version=$version and predicate=$predicate")
}.getOrNullOnError()?.first

/**
 * The Boolean in the pair is passed through untouched from the query.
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
 * The build wrappers log in the order predicate then version, unlike the tool wrappers above.
 */
suspend fun AvailableToolsFacade.Builds.queryBuildOrNull(
    predicate: BuildPredicate.Single,
    version: AvailableToolsVersion = AvailableToolsVersion.Current
): ToolBuild? = queryBuild(predicate, version).onError { error ->
    Logger.error(error, "Failed to query tool build for predicate=$predicate and version=$version")
}.getOrNullOnError()?.first

suspend fun AvailableToolsFacade.Builds.queryBuildsOrNull(
    predicate: BuildPredicate.Multiple,
    version: AvailableToolsVersion = AvailableToolsVersion.Current
): List<ToolBuild>? = queryBuilds(predicate, version).onError { error ->
    Logger.error(error, "Failed to query tool builds for predicate=$predicate and version=$version")
}.getOrNullOnError()?.first

/**
 * The builds of [toolId] with [buildNumber] in the [versionName] line (the build a tool instance was
 * installed from); empty when the feed has none or the query fails (logged).
 */
suspend fun AvailableToolsFacade.Builds.loadToolBuilds(
    toolId: ToolId,
    versionName: String,
    buildNumber: BuildNumber,
): Collection<ToolBuild> = listOfNotNull(queryBuildOrNull(BuildPredicate.Single.Specific(toolId, buildNumber, versionName)))

/** The versions of [toolId] with their builds; null when the query fails (logged) or finds no such tool. */
suspend fun AvailableToolsFacade.Tools.queryVersionsOrNull(toolId: ToolId): List<VersionWithBuilds>? =
    queryToolOrNull(ToolPredicate.ByToolId(toolId))?.versions

/** The most stable version (lowest quality order), the one with the newest build among equals; throws on an empty list. */
fun List<VersionWithBuilds>.getStableVersion(): VersionWithBuilds {
    // minOf throws NoSuchElementException on an empty list, so callers must pass at least one
    // version.
    val minOrderValue = minOf { it.version.quality.order }
    // For example, orders [2, 0, 0] give a minimum of 0. Of the two order-0 versions, the one
    // whose latestBuild.id is greater wins. On equal ids, maxBy keeps the first one.
    return filter { it.version.quality.order == minOrderValue }.maxBy { it.latestBuild.id }
}
