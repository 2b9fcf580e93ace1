/*
 * Holds feed entries, product channels and projects, and turns them into a ChannelSettings plan
 * for one TaskManager. buildPlan splits entries by detection state and settings path, filters and
 * orders channels against the entries' current versions, and builds every snapshot and info
 * against the same TaskManager. The find methods scan their list and return the first match or
 * null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedState
import com.jetbrains.toolbox.serialization.InventorySummary
import com.jetbrains.toolbox.serialization.ProductItems
import com.jetbrains.toolbox.serialization.ProjectEntry

internal class AppInventory(
    private val entries: List<FeedState>,
    private val channels: List<ProductItems>,
    private val projects: List<ProjectEntry>,
) {

    fun buildPlan(pending: TaskManager): ChannelSettings {
        val slowFlag = EncodableBase.getStringCache()

        val activeCodes = entries
            .filter { !it.isDisabled() }
            .map { it.getCurrentVersion() }
            .toSet()

        //Mark - split entries into good and broken
        val verdict = entries.partition { !it.getCurrentItem().isDetected() }
        val loadedItems = verdict.first
        val missingItems = verdict.second

        //Mark - split by custom path
        val pathCheck = loadedItems.partition { it.getCurrentItem().getSettings().getPath().isNotEmpty() }
        val defaultEntries = pathCheck.first
        val customEntries = pathCheck.second

        //Mark - active codes for custom entries
        val customCodes = customEntries
            .map { it.getCurrentVersion() }
            .toSet()

        // Channels whose code equals the current version of any empty-path entry are dropped from
        // the plan entirely.
        val activeApps = channels.filter { it.getCode() !in customCodes }

        //Mark - split if channel is loaded
        val verdict2 = activeApps.partition { it.getCode() !in activeCodes }
        val appsNoChannel = verdict2.first
        val appsWithChannel = verdict2.second

        //Mark - finally build the product container
        val nc1 = InventorySummary(countActive(), pending(pending.findCurrentTask()))


        val defaultsList = defaultEntries.map { it.buildSnapshot(pending) }
        val settingsList = customEntries.map { it.buildSnapshot(pending) }

        val historyList = missingItems.map { frozenEntry ->
            frozenEntry.buildSnapshot(pending)
        }

        // Both halves are concatenated, so the partition only sets the order: channels without a
        // matching active entry come first.
        val missingChannelsList = (appsNoChannel + appsWithChannel).map { app ->
            app.buildInfo(pending)
        }

        val plan = ChannelSettings(
            nc1,
            defaultsList,
            settingsList,
            historyList,
            missingChannelsList,
            projects
        )


        if (SerializableBase.getFlag() == 0) EncodableBase.setStringCache(arrayOfNulls(1))

        //Mark - finally return the final product
        return plan
    }

    /**
     * Counts entries whose buildSelection is non-null; with three entries of which one returns
     * null, the result is 2.
     */
    fun countActive(): Int {

        //Mark - gets the item recipe
        val recipe = { item: FeedState -> item.buildSelection() }

        //Mark - count items with a non-null recipe
        val boxes = entries
        val total = boxes.count { recipe(it) != null }

        //Mark - finally return the count
        return total
    }


    fun getNameList(): List<InstalledTool> {
        val inventory = entries
        return inventory.map { it.getCurrentItem() }
    }

    fun getEntries(): List<FeedState> {
        return entries
    }

    fun getChannels(): List<ProductItems> {
        return channels
    }

    fun getProjects(): List<ProjectEntry> {
        return projects
    }

    fun findChannel(applicationType: String): ProductItems? {
        return channels.find { it.getCode() == applicationType }
    }

    /**
     * Both the current version and the channel id must match, so one application type can have
     * several entries on different channels.
     */
    fun findEntry(applicationType: String, channelId: String): FeedState? {
        return entries.find { it.getCurrentVersion() == applicationType && it.getChannelId() == channelId }
    }

    fun findProject(projectKey: String): ProjectEntry? {
        return projects.find { it.getKey() == projectKey }
    }

}
