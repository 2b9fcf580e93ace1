/*
 * Gathers filters from providers that supply one, returning them with locations derived for the
 * update reason.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ModelUpdateReason

private suspend fun RemoteApplications.feedsAsync(
    reason: ModelUpdateReason,
): Pair<List<FeedFilter>, List<FeedLocation>> {
    // Providers returning null are dropped; each pair keeps its provider for feedLocations.
    val providedFilters = feedFilterProviders.mapNotNull { provider ->
        provider.getFeedFilter()?.let { filter -> provider to filter }
    }
    return providedFilters.map { it.second } to feedLocations(providedFilters, reason)
}
