/*
 * Turns the tool allow and deny lists of the current environment descriptor into a feed filter,
 * reading the descriptor value once per call.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.feed.BuildFilter
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.ToolFilter

class EnvironmentFeedFilterProvider(private val environmentDescriptorProvider: EnvironmentDescriptorProvider): FeedFilterProvider {

    override suspend fun getFeedFilter(): FeedFilter? {
        val tools = environmentDescriptorProvider.descriptor.value.tools
        return when {
            // With no allow list and an empty deny list, null is returned instead of an empty
            // filter. A null builds list becomes a BuildFilter of null.
            tools.allowed == null && tools.disallowed.isEmpty() -> null
            else -> FeedFilter(
                tools.allowed?.let { allowed -> ToolFilter(allowed.associate { it.type to BuildFilter(it.builds?.toSet()) }) },
                ToolFilter(tools.disallowed.associate { it.type to BuildFilter(it.builds?.toSet()) }),
                null
            )
        }
    }
}
