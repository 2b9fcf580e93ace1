package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

/**
 * The available tools of the feed and of every registered tool source, passed through the updaters:
 * the facade answers the queries, [state] is its current snapshot.
 */
class AvailableToolProviderImpl(
    feedProvider: FeedProvider,
    toolSources: Collection<AvailableToolSource>,
    updaters: Collection<AvailableToolsUpdater>,
    imageManager: ImageManager,
    clock: Clock,
    mainCoroutineScope: CoroutineScope,
) : AvailableToolProvider {
    override val facade = LocalAvailableToolsFacade(feedProvider, toolSources, updaters, imageManager, clock, mainCoroutineScope)

    override val state: StateFlow<AvailableTools> get() = facade.legacyStateFlow
}
