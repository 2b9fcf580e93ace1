/*
 * Pairs an UpdateFeed with the id and name of its channel.
 */
package com.jetbrains.toolbox

data class FeedEnvelope(
    val channelId: String,
    val channelName: String,
    val feed: UpdateFeed
)
