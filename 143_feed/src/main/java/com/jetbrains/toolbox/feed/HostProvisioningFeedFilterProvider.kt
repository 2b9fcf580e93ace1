/*
 * Turns the session's current locations into a feed filter that excludes the remote application's
 * locations, or supplies nothing when the session has none.
 */
package com.jetbrains.toolbox.feed

class HostProvisioningFeedFilterProvider(
    private val session: HostProvisioningFeedSession,
) : FeedFilterProvider {
    override val overridesFeedLocations: Boolean
        get() = session.currentLocations() != null

    override suspend fun getFeedFilter(): FeedFilter? {
        // No locations means no filter, which matches overridesFeedLocations being false.
        val locations = session.currentLocations() ?: return null
        return FeedFilter(
            title = null,
            filter = ToolFilter(emptyMap()),
            locations = locations,
            excludeFeedLocationsFromRemoteApplication = true,
        )
    }
}
