package com.jetbrains.toolbox.platform.tools.impl.available

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.Expiry
import com.github.benmanes.caffeine.cache.Ticker
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.available.AvailablePublication
import com.jetbrains.toolbox.platform.tools.available.AvailableRelease
import com.jetbrains.toolbox.platform.tools.available.AvailableReleaseDetails
import com.jetbrains.toolbox.platform.tools.available.AvailableTool
import com.jetbrains.toolbox.platform.tools.available.AvailableToolDetails
import com.jetbrains.toolbox.platform.tools.available.AvailableToolMetadata
import com.jetbrains.toolbox.platform.tools.available.AvailableToolsProvider
import com.jetbrains.toolbox.platform.tools.available.AvailableToolsProviderContributor
import kotlin.time.Duration
import kotlin.uuid.Uuid

/**
 * In-memory catalog of available tools: contributors fill it through [AvailableToolsProviderContributor],
 * consumers read it through [AvailableToolsProvider].
 *
 * All data sits in [Cache]s with **idle expiration**: every write or read of an entry resets its timer,
 * and anything not touched for [idleExpiry] is evicted.
 * So cache entries are intended to be intermittently refreshed using [AvailableToolsProviderContributor] methods,
 * otherwise they are automatically purged.
 *
 *  - [contributeCatalog] replaces the tools with the given set and drops the publications, releases and details
 *    of tools that are no longer in it.
 *  - [contributePublications] replaces the publications of the given tool only.
 *  - [contributeReleases] replaces the releases of the given publication only.
 *  - Per-entity details are contributed independently and expire the same way.
 *
 * `contributePublications(toolId, emptyList())` therefore drops all publications of a tool.
 *
 * The idle interval is supplied as the [idleExpiry] lambda and evaluated whenever an entry's expiry is computed.
 */
class CachingAvailableToolsProvider(
    private val idleExpiry: () -> Duration,
    private val ticker: Ticker = Ticker.systemTicker(),
) : AvailableToolsProvider, AvailableToolsProviderContributor {

    private val tools = newCache<ToolId, AvailableTool>()
    private val publications = newCache<Uuid, AvailablePublication>()
    private val releases = newCache<Uuid, AvailableRelease>()
    private val toolDetails = newCache<ToolId, AvailableToolDetails>()
    private val toolMetadata = newCache<ToolId, AvailableToolMetadata>()
    private val releaseDetails = newCache<Uuid, AvailableReleaseDetails>()

    /**
     * getAllPresent counts as a read, so listing the tools resets their idle timers. Entries that
     * expire after the key snapshot are left out.
     */
    override fun tools(): List<AvailableTool> = tools.getAllPresent(tools.asMap().keys).values.toList()

    fun publications(toolId: ToolId): List<AvailablePublication> =
        publications.presentMatching { it.toolId == toolId }.sortedBy { it.orderValue }

    override fun publication(publicationId: Uuid): AvailablePublication? =
        publications.getIfPresent(publicationId)

    override fun releases(publicationId: Uuid): List<AvailableRelease> =
        releases.presentMatching { it.publicationId == publicationId }

    override fun release(releaseId: Uuid): AvailableRelease? =
        releases.getIfPresent(releaseId)

    /**
     * publications() is already sorted, so this picks the lowest orderValue. It then returns the
     * greatest release by AvailableRelease's own ordering. Null when the tool has no publication
     * or that publication has no releases.
     */
    override fun lastDefaultRelease(toolId: ToolId): AvailableRelease? =
        publications(toolId)
            .minByOrNull { it.orderValue }
            ?.let { releases(it.publicationId).maxOrNull() }

    /**
     * Order matters: stale tools are removed first, and release details are pruned last against
     * the already-pruned releases. An empty list clears every cache.
     */
    override fun contributeCatalog(tools: List<AvailableTool>) {
        val keep = tools.mapTo(HashSet()) { it.toolId }
        this.tools.asMap().keys.retainAll(keep)
        this.tools.putAll(tools.associateBy { it.toolId })
        this.publications.asMap().values.removeAll { it.toolId !in keep }
        this.releases.asMap().values.removeAll { it.toolId !in keep }
        this.toolDetails.asMap().keys.retainAll(keep)
        this.toolMetadata.asMap().keys.retainAll(keep)
        // This also drops details whose release expired earlier, not only the details of removed
        // tools.
        this.releaseDetails.asMap().keys.retainAll(this.releases.asMap().keys)
    }

    /**
     * Publications in the list are added whatever their toolId. With duplicate publicationIds, the
     * last one wins.
     */
    override fun contributePublications(toolId: ToolId, publications: List<AvailablePublication>) {
        this.publications.asMap().values.removeAll { it.toolId == toolId }
        this.publications.putAll(publications.associateBy { it.publicationId })
    }

    /**
     * With duplicate releaseIds, the last one wins.
     */
    override fun contributeReleases(publicationId: Uuid, releases: List<AvailableRelease>) {
        this.releases.asMap().values.removeAll { it.publicationId == publicationId }
        this.releases.putAll(releases.associateBy { it.releaseId })
    }

    override fun contributeToolDetails(details: AvailableToolDetails) {
        this.toolDetails.put(details.toolId, details)
    }

    override fun contributeToolMetadata(metadata: AvailableToolMetadata) {
        this.toolMetadata.put(metadata.toolId, metadata)
    }

    override fun contributeReleaseDetails(details: AvailableReleaseDetails) {
        this.releaseDetails.put(details.releaseId, details)
    }

    /**
     * All three callbacks return the full interval, so any write or read restarts the timer. Time
     * is measured by [ticker].
     */
    private fun <K : Any, V : Any> newCache(): Cache<K, V> = Caffeine.newBuilder()
        .ticker(ticker)
        .expireAfter(object : Expiry<K, V> {
            override fun expireAfterCreate(key: K, value: V, currentTime: Long): Long = idleNanos()
            override fun expireAfterUpdate(key: K, value: V, currentTime: Long, currentDuration: Long): Long = idleNanos()
            override fun expireAfterRead(key: K, value: V, currentTime: Long, currentDuration: Long): Long = idleNanos()
        })
        .build<K, V>()

    /**
     * Evaluated on every expiry computation, so a changed setting applies to an entry at its next
     * create, update or read. For example, 10 minutes gives 600_000_000_000, and Duration.INFINITE
     * clamps to Long.MAX_VALUE.
     */
    private fun idleNanos(): Long = idleExpiry().inWholeNanoseconds

    // Selects the matching keys through the map view, then reads them back through the cache.
    private fun <K : Any, V : Any> Cache<K, V>.presentMatching(predicate: (V) -> Boolean): List<V> =
        getAllPresent(asMap()
            .filterValues(predicate)
            .keys)
            .values
            .toList()
}
