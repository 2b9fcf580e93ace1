/*
 * Merges remote feed descriptors, patches, installed, detected and installing tools, settings
 * providers and projects into one AppInventory for the UI. buildState fills three working lists
 * through a fixed series of private steps, each mutating shared FeedState and ProductItems
 * objects. Local entries come first, so later steps can refresh, enrich and match them. Sorting
 * happens only at the end, after every entry has been touched.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.AppSettings2
import com.jetbrains.toolbox.serialization.FeedState
import com.jetbrains.toolbox.serialization.InstallConfig
import com.jetbrains.toolbox.serialization.PatchInfo
import com.jetbrains.toolbox.serialization.ProductItems
import com.jetbrains.toolbox.serialization.ProjectEntry
import com.jetbrains.toolbox.serialization.UpdateFilter
import java.time.Instant
import java.util.ArrayList
import java.util.LinkedHashSet
import org.tinylog.kotlin.Logger

/**
 * Collects the data gathered from different sources
 * into a model understandable by the UI
 */
class ModelBuilder(
    private val buildModel: SettingsManager,
    private val itemStore: SettingsStore,
    private val itemResolver: ChannelStore,
    private val itemCleaner: ChannelLocator,
    private val itemNotifier: AccountManager,
) {
    /**
     * Step order matters: entries must exist before they are refreshed or given settings, remote
     * groups must exist before installed versions are recorded into them, and sorting runs last.
     */
    fun buildState(
        remoteFeed: List<AppDescriptor>,
        remotePatches: List<PatchInfo>,
        localInstallingItems: MutableList<InstalledTool>,
        localInstalledFeed: MutableList<InstalledTool>,
        localDetectedFeed: MutableList<InstalledTool>,
        fullLocalDetectedFeed: MutableList<InstalledTool>,
        projects: MutableList<ToolboxItem>,
        settingsModelSectionProviders: List<ItemHandler2>,
    ): AppInventory {
        val myInstalledEntries = mutableListOf<FeedState>()
        val myRemoteEntries = mutableListOf<ProductItems>()
        val myProjectEntries = mutableListOf<ProjectEntry>()

        addLocalEntries(localInstalledFeed, myInstalledEntries, this.buildModel)
        addLocalEntries(localDetectedFeed, myInstalledEntries, this.buildModel)
        addInstallingEntries(localInstallingItems, myInstalledEntries)
        refreshInstalledEntries(myInstalledEntries)
        applySettingsSections(settingsModelSectionProviders, myInstalledEntries)
        mergeRemoteItems(remoteFeed, myInstalledEntries, myRemoteEntries)
        attachPatches(localInstalledFeed, remotePatches, myInstalledEntries, myRemoteEntries)
        matchDetectedItems(fullLocalDetectedFeed, myInstalledEntries)
        addProjects(projects, myProjectEntries)
        finalizeEntries(myInstalledEntries)
        finalizeRemoteEntries(myRemoteEntries)
        sortProjects(myProjectEntries)
        return AppInventory(myInstalledEntries, myRemoteEntries, myProjectEntries)
    }

    private fun addProjects(projects: MutableList<ToolboxItem>, entries: MutableList<ProjectEntry>) {
        val theme = buildModel.getSnapshot().getAppearance().getTheme()
        for (project in projects) {
            entries.add(ProjectEntry.create(project, theme))
        }
    }

    private fun matchDetectedItems(localDetectedFeed: MutableList<InstalledTool>, myInstalledEntries: MutableList<FeedState>) {
        for (i in myInstalledEntries) {
            val items = ArrayList<InstalledTool>()

            // Matches against the full detected feed, not the filtered list used to create
            // entries.
            val localItems = ItemInstaller2.fileHelper.findMatchingItems(localDetectedFeed, i)

            items.addAll(localItems)

            // Falls back to the entry's current item, so the open-items list is never empty.
            if (items.isEmpty()) {
                items.add(i.getCurrentItem())
            }

            i.setOpenFeedItems(items)
        }
    }

    private fun attachPatches(
        localItems: MutableList<InstalledTool>, patches: List<PatchInfo>,
        myInstalledEntries: MutableList<FeedState>, myRemoteEntries: MutableList<ProductItems>
    ) {
        for (i in myInstalledEntries) {
            // Each entry gets a fresh registry built from the installed feed and the remote
            // patches; detected tools are not included.
            i.resolveGraph(EntryRegistry(localItems, patches))
        }
    }

    private fun mergeRemoteItems(
        _remoteFeed: List<AppDescriptor>,
        myInstalledEntries: List<FeedState>, myRemoteEntries: MutableList<ProductItems>
    ) {
        // Descriptors are processed in feed order, so the first one seen for a key wins
        // deduplication.
        val remoteFeed = _remoteFeed.sortedWith(AppDescriptor.feedComparator())

        val seen = LinkedHashSet<Pair<Any?, Pair<Any?, Any?>>>()

        for (pri in remoteFeed) {
            val published = pri.getParsedTimestamp()
            if (published == null || published >= Instant.now()) {
                // Deduplication key: the id, platform build and major version; a later descriptor
                // with the same three values is skipped.
                val key = pri.getId() to (pri.getPlatformBuild() to pri.getMajorVersionNumber())
                if (!seen.contains(key)) {
                    seen.add(key)

                    var matched = false
                    for (i in myInstalledEntries) {
                        // The call sits left of Kotlin's non-short-circuit or, so every installed
                        // entry and remote group is offered the descriptor even after one has
                        // matched.
                        matched = i.acceptBuild(pri) or matched
                    }

                    for (it in myRemoteEntries) {
                        matched = it.addItem(pri) or matched
                    }

                    // A descriptor accepted by no installed entry or existing group starts a new
                    // ProductItems group.
                    if (!matched) {
                        myRemoteEntries.add(ProductItems(pri))
                    }
                }
            }
        }

        // The latest build is picked in each group before installed entries are compared against
        // them.
        for (it in myRemoteEntries) {
            it.selectLatest()
        }

        for (i in myInstalledEntries) {
            for (it in myRemoteEntries) {
                if (it.getCode() == i.getCurrentVersion()) {
                    // For a channel-locked entry, the group's build before the current one is
                    // selected when one exists.
                    if (i.isChannelLocked()) {
                        val found = it.findPrevious(i.getCurrentBuild().getBuild())
                        if (found != null) {
                            i.onBuildSelected(found)
                        }
                    }
                    // Records the installed version in the matching group, whether or not the
                    // entry is locked.
                    it.addBuild(i.getCurrentItem().getVersion())
                }
            }
        }

    }

    private fun applySettingsSections(settingsModelSectionProviders: List<ItemHandler2>, myInstalledEntries: MutableList<FeedState>) {
        for (i in myInstalledEntries) {
            // Channel-locked or disabled entries get no settings from the providers.
            if (!(i.isChannelLocked() || i.isDisabled())) {
                val scenarioName = i.getChannel()
                val settings = AppSettings2()
                for (it in settingsModelSectionProviders) {
                    try {
                        // A failing provider is logged and skipped; the remaining providers still
                        // run, and the partly filled settings are still applied.
                        it.handle(i.getCurrentItem(), settings)
                    } catch (ex: Throwable) {
                        Logger.c("${strings[20]}$it${strings[13]}${scenarioName}${strings[6]}${ex.message}")
                    }
                }
                i.applySettings(settings)
            }
        }
    }


    private fun refreshInstalledEntries(myInstalledEntries: List<FeedState>) {
        for (i in myInstalledEntries) {
            val scenarioName = i.getChannel()

            Logger.info("${strings[11]}${scenarioName}${strings[0]}${i.getItems().size}")
            // The entry's index is set from the result of itemCleaner.isInstalled for its channel.
            i.setIndex(itemCleaner.isInstalled(i.getChannel()))

            var features: InstallConfig?
            if (!i.isChannelLocked()) {
                features = try {
                    itemStore.readSettings(scenarioName)
                } catch (ex: Throwable) {
                    // When reading settings fails, the error is logged and a default config is
                    // used, filtering updates by the entry's current version.
                    Logger.error(ex, "${strings[12]}${scenarioName}${strings[3]}${ex.message}${strings[8]}")
                    InstallConfig(UpdateFilter(i.getCurrentVersion()))
                }
            } else {
                // Locked entries receive a null install config.
                features = null
            }

            // Channel state is read once and fed to both restore calls around setInstallConfig.
            val channels = itemResolver.stateOf(i.getChannel())

            i.restoreCurrentItem(channels)
            i.setInstallConfig(features)
            i.restoreFallbackItem(channels)
        }
    }

    private fun finalizeEntries(entries: MutableList<FeedState>) {
        for (i in entries) {
            // Each entry registers its fallback build before the list is sorted with the FeedState
            // comparator.
            i.registerFallbackBuild()
        }

        entries.sortWith(FeedState.HELPER.comparator())
    }

    private fun finalizeRemoteEntries(entries: MutableList<ProductItems>) {
        for (i in entries) {
            // selectLatest runs again here because mergeRemoteItems added installed builds to the
            // groups after its first selection.
            i.selectLatest()
        }

        entries.sortWith(ProductItems.comparator())
    }

    private fun sortProjects(entries: MutableList<ProjectEntry>) {
        // Uses ProjectEntry's natural ordering.
        entries.sort()
    }

    private fun addLocalEntries(localFeed: MutableList<InstalledTool>, myInstalledEntries: MutableList<FeedState>, settingsManager: SettingsManager) {
        for (it in localFeed) {
            var attached = false
            var installed = false
            for (i in myInstalledEntries) {
                // Each tool is offered to every existing entry; a tool accepted by none gets an
                // entry of its own.
                attached = i.addItem(it) or attached

                // Set when any unlocked entry's current version equals the tool's name.
                installed = installed or (i.getCurrentVersion() == it.getName() && !i.isChannelLocked())
            }

            if (!attached) {
                val scenarioIndex = settingsManager.getSnapshot().getScenarioIndex(it.getName(), it.getChannelName())

                val e = FeedState(it)
                e.setIndex(scenarioIndex)
                // A detected tool that gets its own entry, while an unlocked entry already has its
                // name as current version, is flagged to promote uninstall.
                e.setPromoteUninstall(installed && it.isDetected())

                myInstalledEntries.add(e)
            }
        }
    }

    private fun addInstallingEntries(installing: MutableList<InstalledTool>, myInstalledEntries: MutableList<FeedState>) {
        // Installing tools always get new entries and are never offered to existing ones.
        for (it in installing) {
            val e = FeedState(it)
            val index = this.buildModel.getSnapshot().getScenarioIndex(it.getName(), it.getChannelName())
            e.setIndex(index)

            myInstalledEntries.add(e)
        }
    }

    companion object {
        private val strings: Array<String> = loadStrings()

        // The string table is stored in two segments, each decoded with its own key
        private fun loadStrings(): Array<String> {
            // Holds 21 entries; the first segment starts with a chunk of length 24 under key 8,
            // and the second with a chunk of length 3 under key 67. Each later chunk's length
            // comes from the char before it.
            val table = arrayOfNulls<String>(21)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\u0018'.code
            var pos = -1
            var key = 8
            while (true) {
                pos++
                table[count++] = decodeChars(key, toKeyChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                // The loop ends only once the key-67 segment's chunks are consumed.
                if (key == 67) {
                    break
                }
                data = ""
                length = data.length
                chunk = 3
                pos = -1
                key = 67
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toKeyChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // A single-char chunk gets an extra XOR with 0x71 before the per-position masks
                // are applied.
                cs[0] = (cs[0].code xor 0x71).toChar()
            }
            return cs
        }

        private fun decodeChars(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 66
                    1 -> 9
                    2 -> 65
                    3 -> 119
                    4 -> 125
                    5 -> 32
                    else -> 113
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
