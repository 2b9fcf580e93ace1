/*
 * Exposes available tools as a flow: raw feeds are parsed into ToolsWithSource, combined with the
 * latest special tools, then merged and updated by AvailableToolsMerger, which calls back into
 * this class for merging and for building AvailableTools. A second flow reduces each result to its
 * update time in epoch milliseconds.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class LocalAvailableToolsFacade(
    private val availableToolsProvider: AvailableToolsProvider,
    private val specialToolsProvider: SpecialToolsProvider,
    private val dispatcherProvider: DispatcherProvider,
    updaters: Collection<AvailableToolsUpdater>,
) {
    /**
     * Passing this from a property initializer works here because the merger only uses mergeTools
     * and from, which read constructor properties that are already set.
     */
    private val merger = AvailableToolsMerger(updaters, this)

    /**
     * Parsed feed tools combined with the special tools and passed through all updaters.
     */
    val availableTools: Flow<AvailableTools> =
        combine(
            ParsedFeedFlow(availableToolsProvider.feedV2WithTbe(), this),
            SpecialToolsCombineFlow(specialToolsProvider.specialTools())
        ) { feed, additional ->
            merger(feed, additional)
        }

    fun AvailableTools.Companion.from(tools: Set<ToolWithVersions>, fromTbe: Boolean): AvailableTools {
        return availableToolsProvider.availableTools(tools, fromTbe)
    }

    /**
     * Parse from-feed tools from the raw FeedV2. Returns early with cached feed-only tools
     * when available; otherwise parses the feed on IO and returns the result.
     */
    fun parseFeedTools(feedV2: FeedV2WithSource): ToolsWithSource {
        val earlyState = availableToolsProvider.processFeedEarly(feedV2)

        // A cacheable early result is returned without parsing and is always marked as not from
        // TBE.
        return if (earlyState.shouldCache) {
            ToolsWithSource(earlyState.toolsWithVersions, fromTbe = false)
        } else {
            // runBlocking holds the calling thread, including a flow collector's, until parsing on
            // the IO dispatcher finishes.
            runBlocking {
                withContext(dispatcherProvider.io) {
                    val result = availableToolsProvider.processFeed(feedV2)
                    ToolsWithSource(result.tools, result.fromTbe)
                }
            }
        }
    }

    val availableToolsVersionFlow: Flow<Long> by lazy {
        VersionTimestampFlow(availableTools)
    }

    data class ToolsWithSource(val tools: List<ToolWithVersions>, val fromTbe: Boolean)

    fun mergeTools(allTools: Collection<ToolWithVersions>): Set<ToolWithVersions> =
        availableToolsProvider.mergeTools(allTools)
}
