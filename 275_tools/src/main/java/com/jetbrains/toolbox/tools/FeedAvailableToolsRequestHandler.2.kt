/*
 * Answers five kinds of request entities (tool catalog, publications, tool details, releases and
 * release details) from the current feed snapshot. Each handler waits for the feed, builds the
 * available-tools model objects outside the transaction, and then writes inside one `change`
 * block. There it checks that the request still exists, contributes the results through
 * `contributor` and sets the request's status. On failure each handler rethrows cancellation, logs
 * a warning and records an Error status. Publications come from a tool's quality tiers, and
 * releases come from the builds of versions in that tier. `provider` is read to see what has
 * already been contributed.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.tools.available.AvailableLink
import com.jetbrains.toolbox.platform.tools.available.AvailablePublication
import com.jetbrains.toolbox.platform.tools.available.AvailableRelease
import com.jetbrains.toolbox.platform.tools.available.AvailableReleaseDetails
import com.jetbrains.toolbox.platform.tools.available.AvailableTool
import com.jetbrains.toolbox.platform.tools.available.AvailableToolDetails
import com.jetbrains.toolbox.platform.tools.available.AvailableToolMetadata
import com.jetbrains.toolbox.platform.tools.available.AvailableToolsProvider
import com.jetbrains.toolbox.platform.tools.available.AvailableToolsProviderContributor
import com.jetbrains.toolbox.platform.tools.entities.available.ReleaseCrawlCursor
import com.jetbrains.toolbox.platform.tools.entities.available.RequestStatus
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailablePublicationsEntity
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableReleaseDetailsEntity
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableReleasesEntity
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableToolDetailsEntity
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableToolsEntity
import com.jetbrains.toolbox.tools.model.Freshness
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.tinylog.kotlin.Logger

/**
 * Serves the "Available tools" requests from the feed: the catalog, a tool's
 * publications, tool details, a publication's releases and release details.
 */
class FeedAvailableToolsRequestHandler(
    private val feedProvider: FeedProvider,
    private val contributor: AvailableToolsProviderContributor,
    private val provider: AvailableToolsProvider,
    private val imageCache: ImageCache,
    private val scope: CoroutineScope,
) {
    /**
     * Each request type gets its own coroutine on `scope`, so a slow handler for one type does not
     * hold up the others. `launchOnEach` starts the matching load function for each request entity
     * of that type.
     */
    init {
        scope.launch {
            each(RequestAvailableToolsEntity).launchOnEach { loadTools(it) }
        }
        scope.launch {
            each(RequestAvailablePublicationsEntity).launchOnEach { loadPublications(it) }
        }
        scope.launch {
            each(RequestAvailableToolDetailsEntity).launchOnEach { loadToolDetails(it) }
        }
        scope.launch {
            each(RequestAvailableReleaseDetailsEntity).launchOnEach { loadReleaseDetails(it) }
        }
        scope.launch {
            // The request's own `loadFromCursor` is passed along. It is only used again when an
            // Error status is recorded.
            each(RequestAvailableReleasesEntity).launchOnEach { loadReleasesPage(it, it.loadFromCursor) }
        }
    }

    /**
     * Uses the feed if it is already loaded; otherwise it suspends until the feed flow emits its
     * first non-null value. Requests that arrive before the feed is ready therefore wait instead
     * of failing.
     */
    private suspend fun currentTools(): List<Tool> =
        (feedProvider.feed.value ?: feedProvider.feed.filterNotNull().first()).tools.toList()

    // -------------------------------------------------------------------
    // Workflow 1: Tools — read the current feed snapshot, build AvailableTool
    // -------------------------------------------------------------------

    private suspend fun loadTools(request: RequestAvailableToolsEntity) {
        try {
            // Read outside `change`, so any wait for the feed happens before the transaction
            // starts.
            val tools = currentTools()
            Logger.info { "Available tools (feed): ${tools.size} tools" }
            // Mapping also caches icons and reads the clock for the "new" tag, and it does this
            // before the transaction.
            val availableTools = tools.map { it.toAvailableTool() }
            change {
                // The request may have been removed while the feed was loading. In that case
                // nothing is contributed and no status is set.
                if (request.exists()) {
                    contributor.contributeCatalog(availableTools)
                    // Seed publications and the newest release of each tool's default publication.
                    tools.forEach { it.seedInstallableRelease() }
                    // An empty feed gives EmptyResult rather than Ok, even though an empty catalog
                    // is still contributed.
                    request.setStatus(if (tools.isEmpty()) RequestStatus.EmptyResult else RequestStatus.Ok())
                }
            }
        } catch (cause: Exception) {
            // Because `catch (Exception)` also catches cancellation, this rethrows if the
            // coroutine was cancelled, so a cancelled load never records an Error status.
            currentCoroutineContext().ensureActive()
            Logger.warn { "Available tools (feed): failed to load catalog: ${cause.message}" }
            change {
                if (request.exists()) {
                    request.setStatus(RequestStatus.Error(cause))
                }
            }
        }
    }

    /**
     * Contributes a tool's publications and, for the publication with the
     * smallest `orderValue`, its newest [AvailableRelease].
     */
    private fun Tool.seedInstallableRelease() {
        // Publications are always contributed for the tool, even when the release seeding below
        // returns early.
        val toolPublications = publicationsOf(this)
        contributor.contributePublications(toolId, toolPublications)
        // With no publications there is nothing to seed. Otherwise the lowest `orderValue` wins;
        // for example, tiers ordered 0 and 1 pick the one with order 0.
        val defaultPublication = toolPublications.minByOrNull(AvailablePublication::orderValue) ?: return
        // Leave publications alone that already have more than one release.
        if (provider.releases(defaultPublication.publicationId).size > 1) return

        // "Newest" is the greatest release under `AvailableRelease`'s natural ordering. A tier
        // with no builds contributes nothing.
        val defaultRelease = releasesOf(this, defaultPublication).maxOrNull() ?: return
        // Only this single release is contributed.
        contributor.contributeReleases(defaultPublication.publicationId, listOf(defaultRelease))
    }

    private fun publicationsOf(tool: Tool?): List<AvailablePublication> {
        // Covers both a tool missing from the feed and a tool without an id; both give no
        // publications.
        if (tool?.toolId == null) return emptyList()
        // One publication per quality tier. The id comes from the tool id and the tier name, so
        // the same tool and tier always map to the same id, and a blank description becomes null.
        return qualitiesOf(tool).map { quality ->
            AvailablePublication(
                publicationId = feedPublicationUuid(tool.toolId.value, quality.name),
                toolId = tool.toolId,
                name = quality.name,
                description = quality.description.takeIf { it.isNotBlank() },
                orderValue = quality.order,
            )
        }
    }

    // -------------------------------------------------------------------
    // Workflow 2: Publications — derived from the feed tool; contribute
    // -------------------------------------------------------------------

    private suspend fun loadPublications(request: RequestAvailablePublicationsEntity) {
        // Read before `try` so the failure log can name the tool.
        val toolId = request.toolId
        try {
            // A tool id that is not in the feed gives no publications and an EmptyResult status,
            // not an Error.
            val tool = currentTools().firstOrNull { it.toolId == toolId }
            val publications = publicationsOf(tool)
            change {
                if (request.exists()) {
                    contributor.contributePublications(toolId, publications)
                    request.setStatus(if (publications.isEmpty()) RequestStatus.EmptyResult else RequestStatus.Ok())
                }
            }
        } catch (cause: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.warn { "Available tools (feed): failed to load publications for '${toolId.value}': ${cause.message}" }
            change {
                if (request.exists()) {
                    request.setStatus(RequestStatus.Error(cause))
                }
            }
        }
    }

    // -------------------------------------------------------------------
    // Workflow 3: Tool details — resolve the tool's description/links
    // -------------------------------------------------------------------

    private suspend fun loadToolDetails(request: RequestAvailableToolDetailsEntity) {
        val toolId = request.toolId
        try {
            // If the tool is not in the feed, details are still contributed, with a null
            // description, and the status is Ok.
            val tool = currentTools().firstOrNull { it.toolId == toolId }
            val details = AvailableToolDetails(
                toolId = toolId,
                description = tool?.description,
                links = toolLinks(tool),
            )
            change {
                if (request.exists()) {
                    contributor.contributeToolDetails(details)
                    request.setStatus(RequestStatus.Ok())
                }
            }
        } catch (cause: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.warn { "Available tools (feed): failed to load tool details for '${toolId.value}': ${cause.message}" }
            change {
                if (request.exists()) {
                    request.setStatus(RequestStatus.Error(cause))
                }
            }
        }
    }

    // -------------------------------------------------------------------
    // Workflow 4: Releases — stage 1, list a publication's releases
    // -------------------------------------------------------------------

    private suspend fun loadReleasesPage(request: RequestAvailableReleasesEntity, cursor: ReleaseCrawlCursor?) {
        // The publication is looked up among already-contributed data, not in the feed; only the
        // tool comes from the feed.
        val publicationId = request.publicationId
        val publication = provider.publication(publicationId)
        try {
            // An unknown publication, or one whose tool is missing from the feed, ends up with an
            // empty release list.
            val tool = publication?.toolId?.let { tid -> currentTools().firstOrNull { it.toolId == tid } }
            val releases = if (publication == null) emptyList() else releasesOf(tool, publication)
            change {
                if (request.exists()) {
                    contributor.contributeReleases(publicationId, releases)
                    // All feed releases arrive at once, so there is no cursor for a further page.
                    val outcome = if (provider.releases(publicationId).isEmpty()) RequestStatus.EmptyResult
                    else RequestStatus.Ok(loadFromCursor = null)
                    request.setStatus(outcome)
                }
            }
        } catch (cause: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.warn { "Available tools (feed): failed to load releases for '$publicationId': ${cause.message}" }
            change {
                if (request.exists()) {
                    // The error keeps the cursor this request was made with.
                    request.setStatus(RequestStatus.Error(cause, cursor))
                }
            }
        }
    }

    /**
     * Maps every build of a feed tool's versions in the publication's quality tier to a release.
     */
    private fun releasesOf(tool: Tool?, publication: AvailablePublication): List<AvailableRelease> =
        tool?.toolVersions
            ?.filter { it.quality.name == publication.name }
            ?.flatMap { f -> f.builds.map { b -> f to b } }
            .orEmpty()
            .map { (f, b) -> feedRelease(publication.toolId, publication.publicationId, f, b) }

    // -------------------------------------------------------------------
    // Workflow 5: Release details — stage 2, drilldown for release notes
    // -------------------------------------------------------------------

    private suspend fun loadReleaseDetails(request: RequestAvailableReleaseDetailsEntity) {
        val releaseId = request.releaseId
        // An unknown release id leaves `toolId` and `buildNumber` null, so the tool lookup is
        // skipped, no metadata is built, and empty details are contributed with an Ok status.
        val release = provider.release(releaseId)
        val toolId = release?.toolId
        val buildNumber = release?.buildNumber
        try {
            val tool = toolId?.let { tid -> currentTools().firstOrNull { it.toolId == tid } }
            // Exact build match; release notes fall back to the version's
            // whatsNew when the build has none.
            val fv = tool?.toolVersions
                ?.flatMap { f -> f.builds.map { b -> f to b } }
                ?.firstOrNull { (_, b) -> b.number == buildNumber }
            // The pair holds the version first and the matching build second; despite its name,
            // `release2` is the build.
            val release2 = fv?.second
            val f = fv?.first
            // The build's own notes win over the version's. If neither has notes, both change-log
            // fields stay null.
            val whatsNew = release2?.whatsNew ?: f?.whatsNew
            // Tool metadata is only built when the release is known, even if the tool itself is
            // missing from the feed.
            val metadata = toolId?.let {
                AvailableToolMetadata(
                    toolId = toolId,
                    description = tool?.description,
                    overviewHtml = tool?.productOverview?.htmlDescription,
                    licenseAgreementHtml = tool?.licenseAgreement?.fullHtml,
                    links = tool?.productOverview?.additionalLinks.orEmpty().map {
                        // Each additional link from the product overview is copied field by field;
                        // a missing overview gives an empty list.
                        AvailableLink(type = it.type, name = it.name, link = it.link)
                    },
                    releaseDate = release2?.released?.date,
                )
            }
            // Details are always contributed for the requested id, even when no build matched.
            val details = AvailableReleaseDetails(
                releaseId = releaseId,
                changeLogHtml = whatsNew?.fullHtml,
                changeLogUrl = whatsNew?.link?.url,
            )
            change {
                if (request.exists()) {
                    // Metadata and release details are written in the same transaction, before the
                    // status is set.
                    metadata?.let { contributor.contributeToolMetadata(it) }
                    contributor.contributeReleaseDetails(details)
                    request.setStatus(RequestStatus.Ok())
                }
            }
        } catch (cause: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.warn { "Available tools (feed): failed to load details for '$releaseId': ${cause.message}" }
            change {
                if (request.exists()) {
                    request.setStatus(RequestStatus.Error(cause))
                }
            }
        }
    }

    // -------------------------------------------------------------------
    // Mapping helpers
    // -------------------------------------------------------------------

    private fun Tool.toAvailableTool(): AvailableTool {
        val toolId = toolId
        // Falls back to the first version's icon when the tool has none.
        val image = (icon ?: toolVersions.firstOrNull()?.icon).toIdImage()
        // Arguments are positional; the tool id's value is passed in two slots, and two slots are
        // left null.
        return AvailableTool(
            toolId,
            toolId.value,
            name,
            toolId.value,
            null,
            description,
            image,
            null,
            buildList {
                // Tags are rebuilt every time the catalog is loaded, so "new" expires without any
                // other trigger.
                if (freeForNonCommercialUse) add("non_commercial")
                // A tool without a launch date never gets the "new" tag.
                val launchedUntil = launched?.date?.plus(Freshness.Unseen.days)
                // The date is taken in UTC, so the tag's cutoff follows the UTC calendar day
                // rather than the local one.
                val today = Clock.System.now().toLocalDateTime(TimeZone.UTC).date
                // The comparison is strict. A tool launched on day D is "new" through the day
                // before D plus `Freshness.Unseen.days`, and loses the tag on that day.
                if (launchedUntil != null && launchedUntil > today) {
                    add("new")
                }
            },
        )
    }

    /**
     * Caches the icon and returns it as an id-based image, or null when there is none.
     */
    private fun DataUri?.toIdImage(): Image.IdImage? {
        // A missing icon returns null without touching the cache.
        val uri = this ?: return null
        // Null when the cache returns nothing or returns an image that is not id-based.
        return imageCache.cacheImage(uri)?.image as? Image.IdImage
    }
}
