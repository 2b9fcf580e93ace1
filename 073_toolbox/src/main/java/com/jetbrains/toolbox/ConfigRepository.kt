/*
 * Builds one ItemModel from remote manifests, patch info, local build lists, projects and settings
 * providers. assembleState creates three fresh lists and runs a fixed pipeline over them. It
 * merges local builds into UpdateStateTracker entries and loads each one's status, channel
 * settings and history. It then matches remote manifests to trackers or groups them into
 * ProductUpdate entries, binds patch plans, attaches detected builds and sorts all three lists.
 * Later steps read tracker state set by earlier ones, such as the current item chosen in
 * loadDetails, so the step order matters.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppFilter
import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.AppSettings
import com.jetbrains.toolbox.serialization.ChannelInfo
import com.jetbrains.toolbox.serialization.Project
import com.jetbrains.toolbox.serialization.ProductUpdate
import com.jetbrains.toolbox.serialization.UpdateInfo
import com.jetbrains.toolbox.serialization.UpdateStateTracker

import java.time.Instant

import org.tinylog.b.VX

/**
 * All collaborators are read-only vals and every list is created inside assembleState, so nothing
 * carries over from one call to the next.
 */
class ConfigRepository(
    private val context: Downloader,
    private val detailsLoader: SettingsStore,
    private val iconProvider: HistoryProvider,
    private val statusProvider: ChannelSource,
    private val dataSource: DataSource,
) {

    fun assembleState(
        remoteFeed: List<AppManifest>,
        remotePatches: List<UpdateInfo>,
        localInstallingItems: List<BuildInfo>,
        localInstalledFeed: List<BuildInfo>,
        localDetectedFeed: List<BuildInfo>,
        fullLocalDetectedFeed: List<BuildInfo>,
        projects: List<AppEntry>,
        settingsModelSectionProviders: List<Listener>,
    ): ItemModel {

        // Installed, detected and installing builds all end up in this one list. Installed builds
        // go in first, so detected builds can merge into the trackers they created.
        val myInstalledEntries: MutableList<UpdateStateTracker> = mutableListOf()
        val myRemoteEntries = mutableListOf<ProductUpdate>()
        val myProjects = mutableListOf<Project>()

        addInstalledEntries(localInstalledFeed, myInstalledEntries, context)
        addInstalledEntries(localDetectedFeed, myInstalledEntries, context)
        // Installing items are added after both merges and are never merged, so an installing
        // build gets its own tracker even when its product already has one.
        addInstallingEntries(localInstallingItems, myInstalledEntries)
        loadDetails(myInstalledEntries)
        // This must run after loadDetails, because providers receive each tracker's current item,
        // which loadDetails selects.
        runSettingsProviders(settingsModelSectionProviders, myInstalledEntries)

        matchRemoteFeed(remoteFeed, myInstalledEntries, myRemoteEntries)
        bindPatches(localInstalledFeed, remotePatches, myInstalledEntries, myRemoteEntries)

        // This step uses the full detected feed rather than the one merged above, so matching sees
        // every detected build.
        attachLocalItems(fullLocalDetectedFeed, myInstalledEntries)

        addProjectEntries(projects, myProjects)
        finalizeEntries(myInstalledEntries)
        finalizeRemoteEntries(myRemoteEntries)
        sortProjects(myProjects)

        return ItemModel(myInstalledEntries, myRemoteEntries, myProjects)
    }

    private fun addProjectEntries(projects: List<AppEntry>, myProjects: MutableList<Project>) {
        // The theme value is read once and shared by every Project built below.
        val projectItem = context.settings.theme.current
        for (p in projects) {
            myProjects.add(Project.fromEntry(p, projectItem))
        }
    }

    private fun attachLocalItems(localDetectedFeed: List<BuildInfo>, myInstalledEntries: List<UpdateStateTracker>) {
        for (t in myInstalledEntries) {
            val detectedItems = ArrayList<BuildInfo>()
            detectedItems.addAll(DetectedItems.matchDetected(localDetectedFeed, t))
            // If nothing matches, the tracker falls back to its own current item, so sortFeedItems
            // never gets an empty list.
            if (detectedItems.isEmpty()) detectedItems.add(t.currentItem)
            t.sortFeedItems(detectedItems)
        }
    }

    private fun bindPatches(
        localItems: List<BuildInfo>,
        patches: List<UpdateInfo>,
        myInstalledEntries: List<UpdateStateTracker>,
        myRemoteEntries: List<ProductUpdate>,
    ) {
        for (t in myInstalledEntries) {
            // Each tracker gets a fresh UpdatePlanner built over the same local items and patches.
            t.resolveGraphNode(UpdatePlanner(localItems, patches))
        }
    }

    private fun matchRemoteFeed(
        remoteFeed: List<AppManifest>,
        myInstalledEntries: List<UpdateStateTracker>,
        myRemoteEntries: MutableList<ProductUpdate>,
    ) {
        // The sort decides which manifest wins when several share a major key: only the first one
        // in majorVersionComparator order is kept.
        val sortedByVersion = remoteFeed.sortedWith(AppManifest.majorVersionComparator)
        val addedMajors = mutableSetOf<Pair<*, *>>()
        for (ri in sortedByVersion) {
            val instant = ri.releaseInstant
            // A manifest passes if it has no release time, or if its release time is at or after
            // now. Manifests released before now are skipped.
            if (instant == null || instant >= Instant.now()) {
                // The key is appId, channel level and major number. For example, two manifests
                // with the same app, the same level and major 2 yield one entry, and the one later
                // in sorted order is dropped.
                val majorIdentifier = ri.appId to (ri.channelLevel to ri.majorVersionNumber)
                if (majorIdentifier !in addedMajors) {
                    addedMajors.add(majorIdentifier)
                    var claimed = false
                    for (t in myInstalledEntries) {
                        // The call stands left of ||, so every tracker is offered the manifest
                        // even after one has already claimed it.
                        claimed = t.offerUpdate(ri) || claimed
                    }

                    for (r in myRemoteEntries) {
                        claimed = r.addItem(ri) || claimed
                    }

                    // everything else
                    if (!claimed) {
                        // The new ProductUpdate joins the list that later manifests are offered
                        // to.
                        myRemoteEntries.add(ProductUpdate(ri))
                    }
                }
            }
        }


        // Each remote entry picks its latest item before it is linked to trackers below.
        for (r in myRemoteEntries) r.selectLatest()

        // link remote entries to the installed entries of the same product
        for (t in myInstalledEntries) {
            for (r in myRemoteEntries) {
                if (r.productId == t.productId) {
                    // Only active trackers accept a version: the latest build other than their
                    // current one. Every tracker with a matching product, active or not, adds its
                    // current version to the remote entry.
                    if (t.isProductActive) {
                        r.findLatestExcept(t.currentVersion.build)?.let {
                            t.acceptVersion(it)
                        }
                    }

                    r.addBuild(t.currentItem.version)
                }
            }
        }
    }

    private fun runSettingsProviders(
        settingsModelSectionProviders: List<Listener>,
        myInstalledEntries: List<UpdateStateTracker>,
    ) {
        for (t in myInstalledEntries) {
            // Only trackers that are neither active nor paused get settings; all others are
            // skipped.
            if (!t.isProductActive && !t.isPaused) {
                val productId = t.product
                // There is one AppSettings per tracker, filled by every provider in turn.
                val appSettings = AppSettings()
                for (ssp in settingsModelSectionProviders) {
                    try {
                        ssp.provide(t.currentItem, appSettings)
                    } catch (e: Throwable) {
                        VX.j.d(decodedStrings[13] + ssp + decodedStrings[9] + productId + decodedStrings[6] + e.message)
                    }
                }
                t.setSettings(appSettings)
            }
        }
    }

    private fun loadDetails(myInstalledEntries: List<UpdateStateTracker>) {
        for (t in myInstalledEntries) {
            val productId = t.product
            // VX.j.b receives the product and the count of the tracker's items.
            VX.j.b(decodedStrings[16] + productId + decodedStrings[17] + t.items.size)
            t.buildState(statusProvider.statusFor(t.product))

            // Settings are loaded only for inactive products. A failing load falls back to a
            // ChannelInfo filtered on the tracker's productId, and active products get null.
            val cacheEntry = if (!t.isProductActive) {
                try {
                    detailsLoader.loadSettings(productId)
                } catch (e: Throwable) {
                    VX.j.d(e, decodedStrings[10] + productId + decodedStrings[12] + e.message + decodedStrings[1])
                    ChannelInfo(AppFilter(t.productId))
                }
            } else null

            // The same install history feeds both the current and the previous item selection,
            // with channel settings applied between them.
            val installHistory = iconProvider.installHistoryFor(t.product)
            t.selectCurrentItem(installHistory)
            t.applyChannelSettings(cacheEntry)
            t.selectPreviousItem(installHistory)
        }
    }

    private fun finalizeEntries(entries: MutableList<UpdateStateTracker>) {
        for (t in entries) {
            t.registerChannel()
        }

        // Sorting happens only after every tracker has registered its channel.
        entries.sortWith(UpdateStateTracker.comparator)
    }

    private fun finalizeRemoteEntries(entries: MutableList<ProductUpdate>) {
        for (t in entries) {
            // Each remote entry picks its latest item again after the linking in matchRemoteFeed,
            // and then the list is sorted.
            t.selectLatest()
        }

        entries.sortWith(ProductUpdate.comparator)
    }

    private fun sortProjects(entries: MutableList<Project>) {
        // This only reverses the order the projects came in; no key is compared.
        entries.reverse()
    }

    private fun addInstalledEntries(
        localFeed: List<BuildInfo>,
        myInstalledEntries: MutableList<UpdateStateTracker>,
        context: Downloader,
    ) {
        for (li in localFeed) {
            var added = false
            var isInactive = false
            // Every tracker is offered the item, since the call stands left of ||. isInactive
            // records whether an inactive tracker already has this item's name as its productId.
            for (t in myInstalledEntries) {
                added = t.addItem(li) || added
                if (t.productId == li.itemName && !t.isProductActive) {
                    isInactive = true
                }
            }

            if (!added) {
                // An item no tracker claimed starts a new tracker, with its revision taken from
                // settings. Uninstall promotion is set only for a detected item whose product
                // already has an inactive tracker.
                val rev = context.settings.resolveRevision(li.itemName, li.channelId)
                val newEntry = UpdateStateTracker(li)
                newEntry.setRevision(rev)
                newEntry.setPromoteUninstall(isInactive && li.isDetected)
                myInstalledEntries.add(newEntry)
            }
        }
    }

    private fun addInstallingEntries(installing: List<BuildInfo>, myInstalledEntries: MutableList<UpdateStateTracker>) {
        for (installingItem in installing) {
            val newEntry = UpdateStateTracker(installingItem)
            newEntry.setRevision(context.settings.resolveRevision(installingItem.itemName, installingItem.channelId))
            myInstalledEntries.add(newEntry)
        }
    }

    private companion object {
        // Unpacks two length-prefixed segments, each decoded with its own key
        @JvmField val decodedStrings: Array<String> = run {
            // The array holds 21 entries. The loop stops only after the second segment ends, and
            // the unchecked cast assumes every slot was filled.
            val result = arrayOfNulls<String>(21)
            var count = 0
            var source = ""
            var length = source.length
            var size = 6
            var pos = -1
            var key = 38
            var lastSegment = false
            while (true) {
                // pos++ skips the length char that precedes each slice. The first slice of a
                // segment has no length char, which is why pos starts at -1.
                pos++
                result[count++] = decodeString(key, decodeChars(source.substring(pos, pos + size)))
                pos += size
                if (pos < length) {
                    // The char right after a slice gives, as its code, the length of the next
                    // slice.
                    size = source[pos].code
                } else if (lastSegment) {
                    break
                } else {
                    // At the end of the first segment, the loop switches to the second source with
                    // its own first-slice size and key, and breaks after that segment.
                    lastSegment = true
                    source = ""
                    length = source.length
                    size = 15
                    pos = -1
                    key = 43
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        @Suppress("NOTHING_TO_INLINE") private inline fun decodeChars(toDecode: String): CharArray {
            val chars = toDecode.toCharArray()
            // Only a one-char input is changed, its char XORed with 8; longer inputs are returned
            // as they are.
            if (1 < chars.size) {
                return chars
            }
            chars[0] = chars[0].code.xor(8).toChar()
            return chars
        }

        @Suppress("NOTHING_TO_INLINE") private inline fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val c = chars[index]
                val k1 = when (index % 7) {
                    0 -> 84
                    1 -> 60
                    2 -> 101
                    3 -> 65
                    4 -> 15
                    5 -> 123
                    else -> 8
                }
                // Each char is XORed with key XOR a value picked by index mod 7, so the pattern
                // repeats every 7 chars. The result is interned.
                chars[index] = c.code.xor(key.xor(k1)).toChar()
            }
            return String(chars).intern()
        }
    }
}
