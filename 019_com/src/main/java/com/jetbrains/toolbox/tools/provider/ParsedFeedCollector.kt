/*
 * Adapts a feed collector: each upstream value is cast to FeedV2WithSource, parsed through the
 * facade, and the parsed tools are emitted downstream.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.manager.FeedV2WithSource
import kotlinx.coroutines.flow.FlowCollector

internal class ParsedFeedCollector<T>(
    private val downstream: FlowCollector<LocalAvailableToolsFacade.ToolsWithSource>,
    private val facade: LocalAvailableToolsFacade,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(facade.parseFeedTools(value as FeedV2WithSource))
    }
}
