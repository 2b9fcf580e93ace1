package com.jetbrains.toolbox.feed

import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Instant

/** How long the eTags of a cached feed are offered to the server again. */
internal val cacheValueTTL = 1.days

internal val noCachedFeedData: Map<FeedLocation, FeedHolder> = emptyMap()

/** One downloaded version of a feed. */
internal data class FeedDescriptor(val cachedAt: Instant, val feedGenerationTime: Instant?, val eTag: String)

/** The last downloaded feed of a location with the descriptors of its latest versions, at most [capacity], the oldest dropped first. */
internal class FeedHolder(val feed: ParsedFeedInternal, private val capacity: Int) {
    private val descriptors = ArrayDeque<FeedDescriptor>()

    fun add(descriptor: FeedDescriptor) {
        if (descriptors.size == capacity) descriptors.removeFirst()
        descriptors.addLast(descriptor)
    }

    fun toList(): List<FeedDescriptor> = descriptors.toList()

    /** A holder of [feed] with the descriptors that [keep] accepts. */
    fun recreate(feed: ParsedFeedInternal, keep: (FeedDescriptor) -> Boolean): FeedHolder =
        FeedHolder(feed, capacity).also { holder -> descriptors.filter(keep).forEach(holder::add) }
}

/** The instant that [value] names, or null where it names none. */
internal fun parseInstantSafe(value: String?): Instant? = value?.let { runCatching { Instant.parse(it) }.getOrNull() }

@JvmName("parseInstantSafeOf")
internal fun String?.parseInstantSafe(): Instant? = parseInstantSafe(this)
