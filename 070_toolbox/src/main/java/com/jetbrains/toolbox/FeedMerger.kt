/*
 * Merges the remote release feed, remote patches, local installed, detected and installing items,
 * projects and per-product settings providers into one AppCatalog of installed product entries,
 * remote channel entries and project entries. merge fills three mutable lists in place by calling
 * the private steps in a fixed order. Local entries are built first, then initialised and given
 * settings models. Remote releases are then matched against them, patches and detected items are
 * attached, and finally each list is normalised and sorted. The steps share only the lists passed
 * to them and the injected collaborators, and the companion's string table feeds log messages
 * only.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelEntry2
import com.jetbrains.toolbox.model.PatchInfo
import com.jetbrains.toolbox.model.PluginDescriptor
import com.jetbrains.toolbox.model.ProductFeedState
import com.jetbrains.toolbox.model.ProductSettings
import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.SearchFilters
import com.jetbrains.toolbox.model.ToolDescriptor

import java.time.Instant

import org.tinylog.kotlin.Logger

class FeedMerger(
    private val build: SettingsManager,
    private val installer: SettingsRepository,
    private val itemRepository: HistoryProvider,
    private val statusResolver: AppContext,
    private val eventSink: AuthTokenRepository
) {
    /**
     * The step order matters: applySettingsSections reads isDisabled and paused only after
     * initializeEntries has built each entry's state, and the sorting steps run last so they see
     * fully attached entries.
     */
    fun merge(
        remoteFeed: List<PluginDescriptor>,
        remotePatches: List<PatchInfo>,
        localInstallingItems: List<AppItem>,
        localInstalledFeed: List<AppItem>,
        localDetectedFeed: List<AppItem>,
        fullLocalDetectedFeed: List<AppItem>,
        projects: List<ProjectRecord>,
        settingsModelSectionProviders: List<ItemHandler>
    ): AppCatalog {
        val myInstalledEntries = mutableListOf<ProductFeedState>()
        val myRemoteEntries = mutableListOf<ChannelEntry2>()
        val projectEntries = mutableListOf<ProjectEntry>()

        // Installed items go in first, so each detected item is first offered to the entries they
        // created and only gets an entry of its own when none accepts it.
        addLocalEntries(localInstalledFeed, myInstalledEntries, build)
        addLocalEntries(localDetectedFeed, myInstalledEntries, build)
        // Installing items are not offered to existing entries; they are appended after all
        // installed and detected ones.
        addInstallingEntries(localInstallingItems, myInstalledEntries)
        initializeEntries(myInstalledEntries)
        applySettingsSections(settingsModelSectionProviders, myInstalledEntries)
        collectRemoteEntries(remoteFeed, myInstalledEntries, myRemoteEntries)
        attachPatches(localInstalledFeed, remotePatches, myInstalledEntries, myRemoteEntries)
        attachDetectedItems(fullLocalDetectedFeed, myInstalledEntries)
        addProjects(projects, projectEntries)
        finalizeEntries(myInstalledEntries)
        finalizeRemoteEntries(myRemoteEntries)
        sortEntries(projectEntries)

        // The same lists filled above are handed to the catalog, already sorted.
        return AppCatalog(myInstalledEntries, myRemoteEntries, projectEntries)
    }

    private fun addProjects(projects: List<ProjectRecord>, entries: MutableList<ProjectEntry>) {
        // The theme is read once, so every project entry in this pass is created with the same
        // theme.
        val theme = build.settings.appearance.theme

        projects.forEach {
            entries.add(ProjectEntry.create(it, theme))
        }
    }

    private fun attachDetectedItems(
        localDetectedFeed: List<AppItem>,
        myInstalledEntries: MutableList<ProductFeedState>
    ) {
        myInstalledEntries.forEach { entry ->
            val items = mutableListOf<AppItem>()
            // Matches are searched in the full detected feed, not only in the subset that created
            // entries in addLocalEntries.
            items.addAll(ItemInstaller.findDetectedItems(localDetectedFeed, entry))
            // Falling back to the current item guarantees every entry ends with at least one open
            // item.
            if (items.isEmpty()) {
                items.add(entry.currentItem)
            }
            entry.setOpenItems(items)
        }
    }

    private fun attachPatches(
        localItems: List<AppItem>,
        patches: List<PatchInfo>,
        myInstalledEntries: MutableList<ProductFeedState>,
        myRemoteEntries: MutableList<ChannelEntry2>
    ) {
        // Each entry gets its own PatchResolver over the installed feed and all remote patches.
        myInstalledEntries.forEach { it.updateGraph(PatchResolver(localItems, patches)) }
    }

    private fun collectRemoteEntries(
        remoteFeed: List<PluginDescriptor>,
        myInstalledEntries: MutableList<ProductFeedState>,
        myRemoteEntries: MutableList<ChannelEntry2>
    ) {
        // Each product/version/build combination is taken only once
        val seen = mutableSetOf<Pair<*, *>>()
        // Because of the sort, among releases sharing product code, version and build, only the
        // one that comes first under PluginDescriptor.comparator is offered, and the rest are
        // dropped.
        remoteFeed.sortedWith(PluginDescriptor.comparator()).forEach { release ->
            val instant = release.releaseInstant
            // Only releases with no release instant, or whose instant is at or after the current
            // time, pass; Instant.now() is read anew for each release.
            if (instant == null || instant.compareTo(Instant.now()) >= 0) {
                // The nested Pair compares all three fields by value, so a key matches only
                // another release with the same code, version and build.
                val key = release.productCode to (release.version to release.build)
                if (!seen.contains(key)) {
                    seen.add(key)
                    var accepted = false
                    for (entry in myInstalledEntries) {
                        // The non-short-circuit or keeps calling tryAddRelease on every entry even
                        // after one accepts, so a release can join several entries.
                        accepted = entry.tryAddRelease(release) or accepted
                    }
                    for (remoteEntry in myRemoteEntries) {
                        // Remote entries created earlier in this loop are offered the release too,
                        // so later releases can group into them instead of starting new ones.
                        accepted = remoteEntry.tryAddRelease(release) or accepted
                    }
                    if (!accepted) {
                        // A release that no entry accepted starts a new remote entry.
                        myRemoteEntries.add(ChannelEntry2(release))
                    }
                }
            }
        }
        // Runs once all releases are grouped; finalizeRemoteEntries normalises again at the end.
        myRemoteEntries.forEach { it.normalize() }

        myInstalledEntries.forEach { entry ->
            myRemoteEntries.forEach { remoteEntry ->
                if (remoteEntry.identifier == entry.identifier) {
                    // Only disabled entries get a pending build, and only when the matching remote
                    // entry holds a release newer than the entry's current build.
                    if (entry.isDisabled) {
                        val newerBuild = remoteEntry.findNewerRelease(entry.currentBuild.build)
                        if (newerBuild != null) {
                            entry.setPendingBuild(newerBuild)
                        }
                    }
                    // Every installed entry with the same identifier, disabled or not, records its
                    // path on the remote entry.
                    remoteEntry.addInstalledPath(entry.currentItem.path)
                }
            }
        }
    }

    private fun applySettingsSections(
        settingsModelSectionProviders: List<ItemHandler>,
        myInstalledEntries: MutableList<ProductFeedState>
    ) {
        // Disabled or paused entries get no settings model at all.
        myInstalledEntries.forEach { entry ->
            if (!entry.isDisabled && !entry.paused) {
                val product = entry.product
                // A fresh model is made for each entry and filled by every provider in list order.
                val settingsModel = ProductSettings()
                settingsModelSectionProviders.forEach { provider ->
                    try {
                        // A throwing provider is caught, so the remaining providers still run and
                        // the entry still receives its model.
                        provider.provideSection(entry.currentItem, settingsModel)
                    } catch (error: Throwable) {
                        Logger.c("${strings[8]}$provider${strings[17]}$product${strings[10]}${error.message}")
                    }
                }
                entry.setSettingsModel(settingsModel)
            }
        }
    }

    private fun initializeEntries(myInstalledEntries: MutableList<ProductFeedState>) {
        myInstalledEntries.forEach { entry ->
            val product = entry.product
            Logger.info("${strings[13]}$product${strings[4]}${entry.items.size}")
            // buildState runs before isDisabled is read below.
            val resolved = statusResolver.isResolved(entry.product)
            entry.buildState(resolved)
            val descriptor: ToolDescriptor?
            if (!entry.isDisabled) {
                // Descriptors are loaded only for enabled entries; a load failure falls back to a
                // descriptor whose search filters hold just the entry's identifier, so one failing
                // product does not stop the rest from initialising.
                descriptor = try {
                    installer.loadDescriptor(product)
                } catch (error: Throwable) {
                    Logger.error(error, "${strings[0]}$product${strings[2]}${error.message}${strings[20]}")
                    ToolDescriptor(SearchFilters(entry.identifier))
                }
            } else {
                // Disabled entries pass null to applySettings.
                descriptor = null
            }
            // History is fetched once and used both to pick the current item and, after settings
            // are applied, to restore the selection.
            val history = itemRepository.getHistory(entry.product)
            entry.loadCurrentItem(history)
            entry.applySettings(descriptor)
            entry.restoreSelection(history)
        }
    }

    /**
     * Runs after patches and open items are attached; each entry registers its active build before
     * the list is reordered by ProductFeedState.comparator.
     */
    private fun finalizeEntries(entries: MutableList<ProductFeedState>) {
        entries.forEach { it.registerActiveBuild() }
        entries.sortWith(ProductFeedState.comparator())
    }

    private fun finalizeRemoteEntries(entries: MutableList<ChannelEntry2>) {
        // Normalised again because addInstalledPath was called on these entries after the first
        // normalisation in collectRemoteEntries.
        entries.forEach { it.normalize() }
        entries.sortWith(ChannelEntry2.comparator())
    }

    private fun sortEntries(entries: MutableList<ProjectEntry>) {
        // Uses natural ordering, so ProjectEntry must be Comparable.
        entries.sort()
    }

    /**
     * settings is the same SettingsManager the class holds as build; merge passes it explicitly.
     */
    private fun addLocalEntries(
        localFeed: List<AppItem>,
        myInstalledEntries: MutableList<ProductFeedState>,
        settings: SettingsManager
    ) {
        localFeed.forEach { item ->
            var found = false
            var disabledWithSamePluginIdExists = false
            // Every existing entry sees the item because or does not short-circuit, so one item
            // can be added to several entries and the flag below checks all of them.
            myInstalledEntries.forEach { entry ->
                val added = entry.addItem(item)
                found = added or found
                // The flag becomes true when some existing entry has the item's name as its
                // identifier and is not disabled.
                disabledWithSamePluginIdExists =
                    (entry.identifier == item.name && !entry.isDisabled) or disabledWithSamePluginIdExists
            }

            // Only an item that no entry accepted starts a new entry, which later items in this
            // feed and in the detected feed can then join.
            if (!found) {
                val updateIndex = settings.settings.findUpdateIndex(item.name, item.channelPath)
                val entry = ProductFeedState(item)
                entry.setUpdateIndex(updateIndex)
                // Set only when the item is installing and such an enabled same-name entry already
                // exists; entries created from earlier items count too.
                entry.setPromoteUninstall(disabledWithSamePluginIdExists && item.isInstalling)
                myInstalledEntries.add(entry)
            }
        }
    }

    private fun addInstallingEntries(
        installing: List<AppItem>,
        myInstalledEntries: MutableList<ProductFeedState>
    ) {
        // Each installing item becomes its own entry, with an update index but no
        // promote-uninstall flag.
        installing.forEach { item ->
            val entry = ProductFeedState(item)
            entry.setUpdateIndex(build.settings.findUpdateIndex(item.name, item.channelPath))
            myInstalledEntries.add(entry)
        }
    }

    private companion object {
        // Decoded string table; the packed data holds two runs with different keys
        private val strings: Array<String> = run {
            // The capacity of 21 matches the highest index read, strings[20].
            val result = ArrayList<String>(21)
            // The two runs are appended in order, so indexes from the second run continue after
            // the last string of the first.
            unpack("", '\u001b'.code, 58, result)
            unpack("", '\n'.code, 23, result)
            result.toTypedArray()
        }

        // Each chunk is preceded by its length, except the first one
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // Example: with a first length of 3, characters 0 to 2 form the first chunk, the code
            // of character 3 gives the next length, say 2, and characters 4 and 5 form the second
            // chunk; the loop ends once the index reaches the end of the text.
            var length = firstLength
            var index = 0
            while (true) {
                out.add(decode(key, toChars(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) {
                    break
                }
                length = packed[index].code
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-character chunks get an extra XOR with 0x61 on their only character before
            // decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7, and each character is XORed with key xor mask;
                // for key 58 at index 8 the mask is 38 (8 % 7 = 1), so the character is XORed with
                // 28.
                val mask = when (index % 7) {
                    0 -> 82
                    1 -> 38
                    2 -> 47
                    3 -> 78
                    4 -> 63
                    5 -> 20
                    else -> 97
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interned so that equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
