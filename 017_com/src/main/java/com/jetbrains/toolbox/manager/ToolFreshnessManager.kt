/*
 * Keeps a freshness label and an expiry instant for each tool in the shared storage state, keyed
 * by application type. If nothing is stored, reads fall back to an Unseen period counted from the
 * feed item's launch date. A tool is fresh while its label is not Installed and its expiry is
 * after today's start. An upgrade only moves a fresh tool to a label with fewer days, and its
 * expiry restarts from today.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.update

class ToolFreshnessManager(private val storageManager: StorageManager) {

    fun getFreshnessPeriodFor(feedItem: ApplicationManagerModelRemoteFeedItem): FreshnessPeriod? {
        // This only reads the current storage snapshot, so a derived Unseen period is never saved.
        var freshnessPeriod = storageManager.storage.value.toolFreshness[feedItem.applicationType]

        // Tools without a stored period count as unseen from their launch date
        val launched = feedItem.launched
        if (freshnessPeriod == null && launched != null) {
            freshnessPeriod = FreshnessPeriod(Freshness.Unseen, launched.plus(Freshness.Unseen.days.toLong(), ChronoUnit.DAYS))
        }

        return freshnessPeriod
    }

    fun isFresh(feedItem: ApplicationManagerModelRemoteFeedItem): Boolean {
        val freshnessPeriod = getFreshnessPeriodFor(feedItem) ?: return false
        // An expiry equal to today's start already counts as stale, because isAfter is strict.
        return freshnessPeriod.freshness != Freshness.Installed && freshnessPeriod.until.isAfter(today())
    }

    fun canUpgradeFreshness(feedItem: ApplicationManagerModelRemoteFeedItem, targetFreshness: Freshness): Boolean {
        if (!isFresh(feedItem)) return false

        val current = getFreshnessPeriodFor(feedItem)?.freshness ?: Freshness.Unseen

        // A target with as many days as the current label, or more, is refused, so the label only
        // moves to fewer days.
        return current.days > targetFreshness.days
    }

    fun upgradeFreshness(feedItem: ApplicationManagerModelRemoteFeedItem, targetFreshness: Freshness) {
        if (!canUpgradeFreshness(feedItem, targetFreshness)) return

        storageManager.storage.update { storage ->
            val freshnessUntil = today().plus(targetFreshness.days.toLong(), ChronoUnit.DAYS)
            // The map is copied before the write, so the previous storage value keeps its old map.
            storage.copy(toolFreshness = storage.toolFreshness.toMutableMap().also {
                it[feedItem.applicationType] = FreshnessPeriod(targetFreshness, freshnessUntil)
            })
        }
    }

    companion object {
        // Start of the current day in the freshness time zone
        fun today(): Instant {
            return LocalDate.now().atStartOfDay().toInstant(FreshnessPeriod.zoneOffset)
        }
    }
}
