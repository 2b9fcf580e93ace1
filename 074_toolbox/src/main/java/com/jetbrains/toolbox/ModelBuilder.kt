/*
 * Builds a ChannelState snapshot from remote releases, patches, local installing, installed and
 * detected apps, and projects. buildModel runs a fixed sequence of private passes over three
 * mutable lists. First it creates local entries. It then gives them channel info, settings,
 * history and settings-provider models. Next it matches remote releases against them or turns
 * releases into standalone ChannelItems, and attaches patch indexes and local item lists. Finally
 * it finishes and sorts every list. The order matters because later passes read state that earlier
 * ones set on each LocalEntry, such as settings and the installing flag.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact2
import com.jetbrains.toolbox.model.ChannelItem
import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.FilterState
import com.jetbrains.toolbox.model.ItemModel
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.ProjectEntry
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * installer supplies per-channel settings, linker the history and describer the channel info;
 * refreshInstalled consults each of these once per local entry.
 */
class ModelBuilder(
    private val settings: SettingsManager,
    private val installer: SettingsRepository,
    private val linker: HistoryProvider,
    private val describer: ChannelFactory,
    private val telemetry: AccountManager,
) {
    fun buildModel(
        remoteFeed: List<FeedItem>,
        remotePatches: List<Artifact2>,
        localInstallingItems: List<AppItem>,
        localInstalledFeed: List<AppItem>,
        localDetectedFeed: List<AppItem>,
        fullLocalDetectedFeed: List<AppItem>,
        projects: List<Project>,
        settingsModelSectionProviders: List<ItemUpdater>,
    ): ChannelState {
        // These lists are filled in place by the passes below and then passed straight into the
        // returned ChannelState.
        val myInstalledEntries = mutableListOf<LocalEntry>()
        val myRemoteEntries = mutableListOf<ChannelItem>()
        val myProjects = mutableListOf<ProjectEntry>()

        // Installed items go in before detected ones, so a detected item that matches an installed
        // entry is dropped rather than duplicated.
        addLocalEntries(localInstalledFeed, myInstalledEntries, settings)
        addLocalEntries(localDetectedFeed, myInstalledEntries, settings)
        // Installing items skip the match check, so they can sit beside an active entry with the
        // same key.
        addInstallingEntries(localInstallingItems, myInstalledEntries)

        // This must run before applySettingsProviders and matchRemoteFeed, which rely on the
        // settings and history it sets.
        refreshInstalled(myInstalledEntries)
        applySettingsProviders(settingsModelSectionProviders, myInstalledEntries)
        matchRemoteFeed(remoteFeed, myInstalledEntries, myRemoteEntries)
        attachPatchContext(localInstalledFeed, remotePatches, myInstalledEntries, myRemoteEntries)
        // This uses the full detected list, not the filtered localDetectedFeed used to create
        // entries.
        assignLocalItems(fullLocalDetectedFeed, myInstalledEntries)
        addProjectEntries(projects, myProjects)
        finalizeEntries(myInstalledEntries)
        finalizeRemoteEntries(myRemoteEntries)
        sortProjects(myProjects)

        return ChannelState(
            myInstalledFeed = myInstalledEntries,
            myChannelFeed = myRemoteEntries,
            myProjectFeed = myProjects,
        )
    }

    private fun addProjectEntries(
        projects: List<Project>,
        entries: MutableList<ProjectEntry>
    ) {
        // The scope is read once and shared by every project entry.
        val scope = settings.getState().resolvePath().scope
        for (project in projects) {
            entries.add(ProjectEntry.create(project, scope))
        }
    }

    private fun assignLocalItems(
        localDetectedFeed: List<AppItem>,
        myInstalledEntries: List<LocalEntry>
    ) {
        for (entry in myInstalledEntries) {
            val localItems = mutableListOf<AppItem>()
            localItems.addAll(ItemInstaller.helper.matchInstalled(localDetectedFeed, entry))
            if (localItems.isEmpty()) {
                // When nothing in the detected feed matches, the entry falls back to its own item,
                // so the list set below is never empty.
                localItems.add(entry.item)
            }
            entry.setItems(localItems)
        }
    }

    private fun attachPatchContext(
        localItems: List<AppItem>,
        patches: List<Artifact2>,
        myInstalledEntries: List<LocalEntry>,
        myRemoteEntries: List<ChannelItem>
    ) {
        for (localEntry in myInstalledEntries) {
            // Each entry gets its own PatchIndex, built from the same installed items and patches.
            localEntry.setPatchIndex(PatchIndex(localItems, patches))
        }
    }

    private fun matchRemoteFeed(
        remoteFeed: List<FeedItem>,
        myInstalledEntries: List<LocalEntry>,
        myRemoteEntries: MutableList<ChannelItem>
    ) {
        // Sorting first means that among releases sharing an origin, only the first by
        // FeedItem.comparator() is kept.
        val remoteFeedUnique = remoteFeed.sortedWith(FeedItem.comparator())
        val addedOrigins = mutableSetOf<Pair<String, Pair<String, String>>>()
        for (release in remoteFeedUnique) {
            val expAt = release.expiresAt
            // Expired releases are skipped; the expiry is compared with the current time on each
            // iteration.
            if (expAt != null && expAt < Instant.now())
                continue

            // Channel id, platform and version form the dedup key. For example, two releases for
            // channel A, platform linux, version 1.0 count once.
            val origin = Pair(release.channelId, Pair(release.platform, release.version))
            if (origin in addedOrigins)
                continue

            addedOrigins.add(origin)

            var matched = false
            for (localItem in myInstalledEntries) {
                // The non-short-circuit `or` calls matchesRemote on every entry, so several
                // entries can absorb the same release.
                matched = localItem.matchesRemote(release) or matched
            }
            // This also covers ChannelItems added earlier in this loop, so a later release can
            // join a group created by an earlier one.
            for (remoteItem in myRemoteEntries) {
                matched = remoteItem.matches(release) or matched
            }

            if (!matched) {
                val rm = ChannelItem(release)
                myRemoteEntries.add(rm)
            }
        }
        // Every remote item is refreshed before the key pairing below reads getKey and selectFeed.
        for (rel in myRemoteEntries) {
            rel.refresh()
        }
        for (localItem in myInstalledEntries) {
            for (rel in myRemoteEntries) {
                // Local and remote items are paired by key. Installing entries take the feed
                // chosen by their settings id, and every paired remote item is marked with the
                // local item's status.
                if (rel.getKey() == localItem.key) {
                    if (localItem.isInstalling) {
                        val remoteMatch = rel.selectFeed(localItem.settings.id)
                        if (remoteMatch != null) {
                            localItem.setRemote(remoteMatch)
                        }
                    }
                    rel.markInstalled(localItem.item.status)
                }
            }
        }
    }

    private fun applySettingsProviders(
        settingsModelSectionProviders: List<ItemUpdater>,
        myInstalledEntries: List<LocalEntry>
    ) {
        for (entry in myInstalledEntries) {
            // Installing and pending entries get no model.
            if (!entry.isInstalling && !entry.isPending) {
                val channel = entry.channel
                val builder = ItemModel()
                // All providers fill one shared ItemModel. A provider that throws is logged and
                // skipped, so the rest still run and the model is still set.
                for (provider in settingsModelSectionProviders) {
                    try {
                        provider.update(entry.item, builder)
                    } catch (t: Throwable) {
                        Logger.c("${strings[14]}${provider}${strings[12]}${channel}${strings[13]}${t.message}")
                    }
                }
                entry.setModel(builder)
            }
        }
    }

    private fun refreshInstalled(myInstalledEntries: List<LocalEntry>) {
        for (localEntry in myInstalledEntries) {
            val channel = localEntry.channel
            Logger.info(strings[8] + channel + strings[11] + localEntry.paths.size)
            // Channel info is set for every entry, including installing ones.
            localEntry.setChannelInfo(this.describer.create(channel))
            var loadedSettings: ChannelSettings? = null
            // Settings stay null for installing entries.
            if (!localEntry.isInstalling) {
                try {
                    loadedSettings = installer.loadSettings(channel)
                } catch (t: Throwable) {
                    Logger.error(
                        t,
                        strings[15] + channel + strings[5] + t.message + strings[20]
                    )
                    // If loading fails, the entry gets default settings whose filter is keyed by
                    // the entry key, so a broken channel does not stop the build.
                    loadedSettings = ChannelSettings(FilterState(localEntry.key))
                }
            }
            // History is loaded for every entry and passed to both setHistory and setBuildHistory.
            val history = this.linker.loadHistory(localEntry.channel)
            localEntry.setHistory(history)
            localEntry.setSettings(loadedSettings)
            localEntry.setBuildHistory(history)
        }
    }

    private fun finalizeEntries(entries: MutableList<LocalEntry>) {
        for (entry in entries) {
            // finish runs before sorting, so the comparator sees finished entries.
            entry.finish()
        }
        entries.sortWith(LocalEntry.comparator())
    }

    private fun finalizeRemoteEntries(entries: MutableList<ChannelItem>) {
        for (rm in entries) {
            // This second refresh runs after patch and local-item passes; sorting follows so the
            // comparator sees refreshed items.
            rm.refresh()
        }
        entries.sortWith(ChannelItem.comparator())
    }

    private fun sortProjects(entries: MutableList<ProjectEntry>) {
        // Projects use ProjectEntry's natural ordering.
        entries.sort()
    }

    private fun addLocalEntries(
        localFeed: List<AppItem>,
        myInstalledEntries: MutableList<LocalEntry>,
        settings: SettingsManager
    ) {
        for (item in localFeed) {
            var matched = false
            var hasActiveSameKey = false
            for (entry in myInstalledEntries) {
                // The `or` form keeps calling matches on every existing entry; an item is added
                // only if none matched.
                matched = entry.matches(item) or matched
                // The flag becomes true when any non-installing entry already has this item's key.
                hasActiveSameKey = (entry.key == item.key && !entry.isInstalling) or hasActiveSameKey
            }
            if (!matched) {
                val priority = settings.getState().findApp(item.key, item.version)
                val entry = LocalEntry(item)
                entry.setPriority(priority)
                // The entry is updatable only if an active same-key entry exists and the item is
                // activated. For example, after an installed entry with key X, an activated
                // detected item with key X that matches no entry becomes an updatable entry.
                entry.setUpdatable(hasActiveSameKey && item.activated)
                myInstalledEntries.add(entry)
            }
        }
    }

    private fun addInstallingEntries(
        installing: List<AppItem>,
        myInstalledEntries: MutableList<LocalEntry>
    ) {
        for (item in installing) {
            val entry = LocalEntry(item)
            val priority = settings.getState().findApp(item.key, item.version)
            entry.setPriority(priority)
            myInstalledEntries.add(entry)
        }
    }

    /**
     * A 21-slot table filled in two passes; the second pass starts at the index the first one
     * returns.
     */
    companion object {
        // Obfuscated string table, decoded once when the class is loaded.
        private val strings: Array<String?> = arrayOfNulls<String>(21).also {
            val count = decodeAll(it, 0, "", 8, 28)
            decodeAll(it, count, "", 17, 90)
        }

        // Each entry is preceded by its length as a char, except the first one.
        private fun decodeAll(target: Array<String?>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                target[count++] = decode(key, prepare(encoded.substring(pos, pos + length)))
                pos += length
                if (pos >= encoded.length) {
                    return count
                }
                length = encoded[pos].code
                pos++
            }
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Single-character chunks get an extra XOR with 0x1b before the shared decode
                // step.
                cs[0] = (cs[0].code xor 0x1b).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The mask cycles through seven values by position. Each char is XORed with key
                // XOR mask; for example, with key 28 at index 0, that is 28 XOR 97 = 125.
                val mask = when (index % 7) {
                    0 -> 97
                    1 -> 43
                    2 -> 127
                    3 -> 61
                    4 -> 127
                    5 -> 37
                    else -> 27
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(cs).intern()
        }
    }
}
