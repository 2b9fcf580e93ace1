/*
 * Turns raw feeds into parsed tools lazily: nothing runs until collect, which collects upstream
 * through a ParsedFeedCollector, so each collector parses every feed itself.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.manager.FeedV2WithSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ParsedFeedFlow(
    private val upstream: Flow<FeedV2WithSource>,
    private val facade: LocalAvailableToolsFacade,
) : Flow<LocalAvailableToolsFacade.ToolsWithSource> {
    override suspend fun collect(collector: FlowCollector<LocalAvailableToolsFacade.ToolsWithSource>) {
        upstream.collect(ParsedFeedCollector(collector, facade))
    }
}
