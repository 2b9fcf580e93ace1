/*
 * Sets the time limit for one feed location's download and models how that download ended; only OK
 * carries the parsed feed with its cache instant and eTag, while every other outcome holds just
 * the location.
 */
package com.jetbrains.toolbox.feed

import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant

/** The limit on one feed's request and parse. */
internal val downloadTimeout = 2.minutes

/**
 * Same fields as ParsedFeed, minus the requested location.
 */
internal data class ParsedFeedInternal(val cachedAt: Instant, val eTag: String?, val items: FeedV1Json)

/** How the download of one feed location ended. */
internal sealed class FeedResult(val feedLocation: FeedLocation) {
    class OK(feedLocation: FeedLocation, val feed: ParsedFeedInternal) : FeedResult(feedLocation)
    class Failed(feedLocation: FeedLocation) : FeedResult(feedLocation)
    class NoContent(feedLocation: FeedLocation) : FeedResult(feedLocation)
    class Censored(feedLocation: FeedLocation) : FeedResult(feedLocation)
    class Forbidden(feedLocation: FeedLocation) : FeedResult(feedLocation)
    class TimedOut(feedLocation: FeedLocation) : FeedResult(feedLocation)
}
