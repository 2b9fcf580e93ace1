/*
 * Declares the read side for available tools, split into three nested query interfaces that
 * callers reach through the tools, builds and versions properties. Every query suspends and wraps
 * its list in a QueryResult. Each query also takes an AvailableToolsVersion argument. Three flows
 * let callers react to version events, the current feed source and update signals instead of
 * polling.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.VersionWithBuilds

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface AvailableToolsFacade {

    interface Tools {
        /**
         * Only this query gives its version a default, Current; every other query must be passed
         * one explicitly.
         */
        suspend fun queryToolsInfo(
            selector: ToolPredicate,
            version: AvailableToolsVersion = AvailableToolsVersion.Current
        ): QueryResult<List<AvailableTool>>

        suspend fun queryPatches(
            toolId: ToolId,
            callerBuild: BuildNumber,
            patchBuild: BuildNumber,
            version: AvailableToolsVersion
        ): QueryResult<List<ToolPatch>>
    }

    interface Builds {
        suspend fun queryBuilds(
            selector: BuildPredicate,
            version: AvailableToolsVersion
        ): QueryResult<List<ToolBuild>>

        suspend fun queryBuildsInfo(
            selector: BuildPredicate,
            version: AvailableToolsVersion
        ): QueryResult<List<AvailableBuild>>
    }

    interface Versions {
        suspend fun queryVersions(
            toolId: ToolId,
            version: AvailableToolsVersion
        ): QueryResult<List<VersionWithBuilds>>

        suspend fun queryVersionsInfo(
            toolId: ToolId,
            version: AvailableToolsVersion
        ): QueryResult<List<AvailableVersion>>
    }

    val tools: Tools
    val builds: Builds
    val versions: Versions

    /**
     * A SharedFlow need not hold a value, unlike the two StateFlows below, which always give new
     * collectors a current value at once.
     */
    fun observeAvailableToolsVersion(): SharedFlow<ToolsVersionEvent>

    fun currentFeedSource(): StateFlow<FeedSource>

    fun observeToolsUpdated(): StateFlow<Long>
}
