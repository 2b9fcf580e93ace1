/*
 * Decides whether the toolbox should update itself, using the remote feed, the update settings and
 * the running build number. compute reads the feed and settings state and picks the next update
 * through selectNextUpdate. It wraps that update with the auto-install flag, compatibility issues
 * from Capabilities, and the quality levels built by filterOptionsJSON. Every call recomputes the
 * result from the current state values, and downloadInProgress is always reported as false.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.UpdateSettings
import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.orDefault
import com.jetbrains.toolbox.feed.qualityOrder
import com.jetbrains.toolbox.feed.logic.compareRemoteFeedItemByVersion
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import org.tinylog.kotlin.Logger

class UpdateManagerLocalApplicationsFilter(
    private val remotes: RemoteApplicationsAccess,
    private val settings: SettingsManager,
    private val capabilities: Capabilities,
    private val currentBuildNumber: BuildNumber,
) {
    fun compute(): UpdateManagerDecision {
        val remoteFeed = remotes.remoteFeed.value.items
        val settings = this.settings.settings.value.update
        val nextUpdate =
            selectNextUpdate(currentBuildNumber, remoteFeed, settings)
        // This is the feed entry for the running toolbox build, or null when the feed no longer
        // lists that build.
        val currentInfo = remoteFeed.firstOrNull { it.applicationType == WellKnownApplications.toolbox && it.build == currentBuildNumber }

        // Compatibility issues come from the next update's package requirements, with missing
        // requirements treated as an empty map; with no update the list is empty.
        return UpdateManagerDecision(
            auto = settings.installAutomatically,
            next = nextUpdate,
            info = UpdateInfo(
                updateAvailable = nextUpdate != null,
                nextVersion = nextUpdate?.version,
                nextVersionWhatsNew = nextUpdate?.whatsNew,
                downloadInProgress = false,
                compatibilityIssues = nextUpdate
                    ?.let { capabilities.checkCompatibilityIssues(it.`package`.requirements ?: emptyMap()) }
                    .orEmpty(),
                filterOptionsJSON = filterOptionsJSON(this.settings.settings.value, remoteFeed),
                current = currentInfo
            ),
        )
    }

    private fun selectNextUpdate(
        currentBuildNumber: BuildNumber,
        remoteFeed: List<RemoteFeedItem>,
        settings: UpdateSettings,
    ): RemoteFeedItem? {
        // Keeps toolbox entries whose quality order is at most the selected filter's order, using
        // the default quality when an entry has none. Whatever compareRemoteFeedItemByVersion
        // places first becomes the candidate.
        val newTBUpdatesByCurrentVersion = remoteFeed
            .filter { item -> item.applicationType == WellKnownApplications.toolbox && item.quality.orDefault().order <= settings.filter.quality.order }
            .sortedWith(compareRemoteFeedItemByVersion)
        val selectedUpdate =
            newTBUpdatesByCurrentVersion.firstOrNull()

        // The candidate is offered only when its build is strictly newer than the running one, so
        // an equal build also yields null.
        if (selectedUpdate == null) {
            Logger.info("Selected Toolbox update: <NONE>")
            return null
        } else if (selectedUpdate.build <= currentBuildNumber) {
            Logger.info("Selected Toolbox update is older than current: ${selectedUpdate.build} => NO UPDATE")
            return null
        } else {
            Logger.info("Selected Toolbox update: ${selectedUpdate.build}")
            return selectedUpdate
        }
    }

    private fun filterOptionsJSON(
        settings: SelfSettings,
        remoteFeed: List<RemoteFeedItem>,
    ): SelfUpdateFilter {
        val selectedQuality = settings.update.filter.quality
        // Keys entries by quality order; when several entries share an order, associate keeps the
        // last one.
        val qualities = remoteFeed
            .filter { item -> item.applicationType == WellKnownApplications.toolbox }
            .associate { it.qualityOrder() to it.quality.orDefault() }
        // Keep the locally selected quality available even when the feed doesn't offer it
        val selectedLevel =
            if (selectedQuality.order != 0 && selectedQuality.name.isNotEmpty() && !qualities.containsKey(
                    selectedQuality.order
                ))
                // The selected quality is added only when its order is non-zero, its name is
                // non-empty and the feed lacks that order.
                qualities + mapOf(selectedQuality.order to selectedQuality)
            else
                qualities

        // toSortedMap orders levels by ascending quality order, so a feed with orders 3 and 1 plus
        // a selected order 2 gives the levels for 1, 2, 3.
        val availableQualities = (selectedLevel.toSortedMap().values.toList())
        return SelfUpdateFilter(
            levels = availableQualities,
        )
    }
}
