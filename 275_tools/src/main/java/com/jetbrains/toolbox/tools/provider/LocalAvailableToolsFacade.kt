/*
 * Turns local feed files into tool lists: one poller per path polls its feed, and each polled feed
 * is parsed into an AvailableTools snapshot together with the tools it lists. These per-path flows
 * feed three views: snapshots in path order, version events that flag source changes, and one
 * merged tool list. forceRefresh asks every poller to refresh.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import org.tinylog.kotlin.Logger

private class LocalAvailableToolsFacade(
    private val localToolsFeedPaths: List<Path>,
    feedTransformer: FeedTransformer,
    feedPollerFactory: FeedPollerFactory
) {
    private val parser = FeedParser(feedTransformer)

    /**
     * One poller per path, in path order; the flows below and forceRefresh all use this list.
     */
    private val feedPollers = localToolsFeedPaths.map { path -> feedPollerFactory.create(path) }

    private val toolsWithSourceFlows: List<Flow<ToolsWithSource>> =
        feedPollers.map { poller -> poller.poll().map(::parseFeedTools) }

    val polledAvailableTools: Flow<AvailableTools> = flow {
        // emitAll suspends until a flow completes, so a later path's feed is read only after the
        // earlier path's flow ends.
        toolsWithSourceFlows.forEach { toolsWithSource ->
            emitAll(toolsWithSource)
        }
    }.map { it.availableTools }

    // A change of the feed source is reported as a reset instead of a plain version update.
    val availableToolsVersionFlow: Flow<ToolsVersionEvent> by lazy {
        // lastSource lives in the lazy block, so every collector of this flow shares one value;
        // sources A, A, B with A not null give Reset, Version, Reset.
        var lastSource: FeedSource? = null
        polledAvailableTools.map {
            val updatedAt = it.updatedAt.toEpochMilliseconds()
            val prevSource = lastSource
            lastSource = it.source

            if (it.source != prevSource) {
                Logger.debug { "Feed source changed from $prevSource to ${it.source}, emitting ToolsVersionEvent.Reset" }
                ToolsVersionEvent.Reset(updatedAt)
            } else {
                ToolsVersionEvent.Version(updatedAt)
            }
        }
    }

    val toolsFlow: Flow<List<ToolWithVersions>> =
        combine(toolsWithSourceFlows.map { flow -> flow.map { it.tools } }) { sources ->
            sources.flatMap { it }
        }

    suspend fun forceRefresh(showErrors: Boolean) {
        feedPollers.forEach {
            it.forceRefresh(showErrors)
        }
    }

    override fun toString() = "LocalAvailableToolsFacade(localToolsFeedPaths=$localToolsFeedPaths)"

    fun parseFeedTools(feed: FeedV2WithSource): ToolsWithSource {
        val tools = parser.parse(feed.feedWithSource.feed)
        return ToolsWithSource(
            AvailableTools(
                FormatVersion(Version(0, 0, 0)),
                FeedVersion(feed.feedWithSource.feed.version),
                feed.feedWithSource.source,
                feed.feedWithSource.feed.updatedAt,
                tools
            ),
            tools
        )
    }

    data class ToolsWithSource(
        val availableTools: AvailableTools,
        val tools: Collection<ToolWithVersions>,
    )
}
