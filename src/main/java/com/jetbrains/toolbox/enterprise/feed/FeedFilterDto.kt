/*
 * Serializable payload that lists allowed tools as application type and build pairs, plus optional
 * extra feed locations.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class FeedFilterDto(
    val tools: Collection<AllowedTool>,
    val feeds: Collection<ExtendedFeedLocation>? = null
) {
    @Serializable
    data class AllowedTool(
        val appType: ApplicationType,
        val build: BuildNumber
    )
}
