package com.jetbrains.toolbox.model

import c.b.e.JsonObject
import com.jetbrains.toolbox.FilterDecision
import com.jetbrains.toolbox.BaseMessage
import com.jetbrains.toolbox.PatchResolver
import com.jetbrains.toolbox.TaskRunner
import com.jetbrains.toolbox.ItemConverter
import com.jetbrains.toolbox.ItemInstallManager
import com.jetbrains.toolbox.UpdateFilter
import com.jetbrains.toolbox.Envelope
import com.jetbrains.toolbox.ItemBatch
import com.jetbrains.toolbox.Setting
import com.jetbrains.toolbox.InstallHistory
import com.jetbrains.toolbox.InstallationInfo
import com.jetbrains.toolbox.InstalledItem
import com.jetbrains.toolbox.FileUtil
import com.jetbrains.toolbox.getObjectOrEmpty
import com.jetbrains.toolbox.getStringOr
import com.jetbrains.toolbox.getBooleanOr

import java.io.File
import java.time.Instant

import kotlin.b.pO
import org.tinylog.kotlin.Logger

// Model of one locally installed product: its feed items, the builds known for it
// and the builds offered as updates.
class LocalEntry(private val initialItem: InstalledItem) {

    // Installation the entry belongs to, taken from the initial item.
    private val product: InstallationInfo = initialItem.getChannel()

    // Set when the update filter could not be built from the channel settings,
    // or when the current build carries invalid headers.
    private var loadFailed: Boolean = false

    /** Known build headers keyed by build id. */
    private val buildsById: MutableMap<Int, Header> = mutableMapOf()

    /** Feed items that belong to [product]. */
    private val feedItems: MutableList<InstalledItem> = mutableListOf()

    init {
        addFeedItem(initialItem)
    }

    private var status: Platform2 = Platform2.UNKNOWN

    /** While set, no builds are registered and the entry is not reported as broken. */
    var paused: Boolean = false

    private var lastCheckTime: Instant = Instant.EPOCH

    private var lastUpdateTime: Instant = Instant.EPOCH

    /** Item the entry currently represents, resolved from [feedItems]. */
    private var currentItem: InstalledItem? = null

    /** Build accepted by [selector] and offered as the update. */
    private var pendingBuild: PluginDescriptor? = null

    /** Update filter derived from [channelSettings]. */
    private lateinit var selector: UpdateFilter

    /** Builds the filter skipped. */
    private val skippedBuilds: MutableList<PluginDescriptor> = mutableListOf()

    var updateIndex: Int = 0

    private var promoteUninstall: Boolean = false

    /** Cleared when an item of another installation carries this entry's identifier. */
    private var needsRefresh: Boolean = true

    // ── Settings & selection ───────────────────────────────────────────

    /** Persisted channel settings. Null until set. */
    private var channelSettings: ToolDescriptor? = null

    /** Settings model. Defaults until set. */
    private var settingsModel: ProductSettings = ProductSettings()

    /** Item chosen from the install history. */
    private var selectedItem: InstalledItem? = null

    /** Latest build the install history knows for the first feed item. */
    private var latestBuild: PluginDescriptor? = null

    /** Patch graph resolved for [pendingBuild]. */
    private var graphState: ItemBatch? = null

    /** Open items; those found under the paths stored in [channelSettings] come first. */
    private val openItems: MutableList<InstalledItem> = mutableListOf()

    /**
     * Offers a candidate build to [selector]. Accepted builds become [pendingBuild],
     * skipped ones are recorded in [skippedBuilds].
     */
    private fun offerBuild(v: PluginDescriptor) {
        val guard = PluginDescriptor.getHolder()

        if (pendingBuild != null) return

        val filter = selector
        val current = currentItem!!
        val rejectedAsActive = filter.checkItem(current.item) == FilterDecision.DECLINED
        if (!rejectedAsActive) {
            // A build equal to the current one is still offered when its requirements match.
            val currentBuild = currentItem?.item?.getBuild().takeIf { guard != null }
            val sameBuildSoftReject = currentBuild == v.getBuild()
                    && v.getRequirements().matches(currentItem!!.item.getRequirements())
            if (!sameBuildSoftReject && PluginDescriptor.buildComparator().compare(v, currentItem?.item) >= 0) return
        }

        when (selector.checkItem(v)) {
            FilterDecision.ACCEPTED -> {
                pendingBuild = v
                if (guard == null) skippedBuilds.add(v)
            }

            FilterDecision.SKIPPED -> {
                skippedBuilds.add(v)
            }

            else -> {
                // no-op
            }
        }
    }

    fun setPromoteUninstall(promoteUninstall: Boolean) { this.promoteUninstall = promoteUninstall }

    // ── Feed item accumulation ─────────────────────────────────────────

    /**
     * Adds a feed item of this entry's installation and records its build header.
     *
     * Returns `false` for an item of another installation; if that item carries
     * this entry's identifier, [needsRefresh] is cleared.
     */
    fun addFeedItem(v: InstalledItem): Boolean {
        if (v.getChannel() != product) {
            if (v.getName() == getIdentifier()) {
                needsRefresh = false
            }
            return false
        }
        feedItems.add(v)
        buildsById[v.item.getProductCode()] = v.item.getRequirements()
        return true
    }

    /** For a detected installation, takes a build with this entry's identifier as [pendingBuild]. */
    fun registerDetectedBuild(v: PluginDescriptor) {
        if (isDisabled() && !promoteUninstall) {
            if (getIdentifier() != v.getIdField()) {
                return
            }
            pendingBuild = v
            return
        }
    }

    /** Resolves [currentItem] from the history, or takes one of [feedItems] for detected or broken entries. */
    fun selectCurrentItem(history: InstallHistory) {
        if (!isDisabled() && !isBroken()) {
            currentItem = history.selectCurrent(feedItems)
            return
        }
        currentItem = pO.d(feedItems)
    }

    /**
     * Stores the channel settings and rebuilds [selector] from them. When that fails,
     * the filter is built from the current item and the entry is marked as failed.
     */
    fun setChannelSettings(channelSettings: ToolDescriptor?) {
        this.channelSettings = channelSettings
        try {
            selector = UpdateFilter.fromSettings(this.channelSettings)
            val header = selector.getSelectedHeader()
            if (header != null) {
                if (!buildsById.containsKey(header.getId())) {
                    buildsById[header.getId()] = header
                }
            }
        } catch (e: Throwable) {
            loadFailed = true
            selector = UpdateFilter.fromItem(getCurrentItem())
            if (!product.isDetected()) {
                Logger.a(STRINGS[15] + product)
            }
        }
        if (!getCurrentBuild().getFeedItems().isValid() || !getCurrentBuild().getRequirements().isValid()) {
            Logger.a(STRINGS[13] + product)
            loadFailed = true
        }
    }

    /** Restores [selectedItem] and [latestBuild] from the install history. */
    fun restoreSelection(history: InstallHistory) {
        val guard = PluginDescriptor.getHolder()
        if (!isDisabled() && !isBroken()) {
            val selected = history.findSelected(feedItems)
            if (selected != null) {
                if (!feedItems.contains(selected)) {
                    return
                }
                selectedItem = selected
                if (guard != null) {
                    return
                }
            }
            latestBuild = history.findLatestBuild(feedItems[0].getProductKey())
            return
        }
    }

    fun setSettingsModel(settingsModel: ProductSettings) {
        this.settingsModel = settingsModel
    }

    /**
     * Registers a candidate build from the feed when the entry is active and the
     * build belongs to it by identifier or dependency. Always returns `false`.
     */
    fun registerBuild(v: PluginDescriptor): Boolean {
        if (isBroken()) return false
        if (isDisabled()) return false
        if (paused) return false

        if (getIdentifier() != v.getIdField() && !v.getDependencies()
                .contains(this.getIdentifier())
        ) return false
        buildsById[v.getProductCode()] = v.getRequirements()
        offerBuild(v)
        return false
    }

    // ── Applier graph feed ──────────────────────────────────────────────

    /** Resolves the patch graph for [pendingBuild], if one is set. */
    fun updateGraph(graph: PatchResolver) {
        val build = pendingBuild ?: return
        graphState = graph.resolve(build)
    }

    // ── Open-items accumulation ────────────────────────────────────────

    /**
     * Fills [openItems] from the given items.
     *   - With at most one item: use as-is.
     *   - Otherwise: items found under the paths stored in [channelSettings] come
     *     first, in the order of those paths, followed by the rest in input order.
     */
    fun setOpenItems(openFeedItems: List<InstalledItem>) {
        val guard = PluginDescriptor.getHolder()
        openItems.clear()
        if (openFeedItems.size <= 1) {
            openItems.addAll(openFeedItems)
            return
        }

        val remaining = openFeedItems.toMutableList()
        val settings = channelSettings
        val paths = settings?.getSteps() ?: emptyList()
        for (entry in paths) {
            val canonicalPath = File(entry.getPath()).canonicalPath
            if (canonicalPath.length > 0) {
                val matching = ArrayList<InstalledItem>()
                val rest = ArrayList<InstalledItem>()
                for (item in openFeedItems) {
                    if (item.getFile().canonicalPath == canonicalPath) {
                        matching.add(item)
                        if (guard == null) {
                            rest.add(item)
                        }
                    } else {
                        rest.add(item)
                    }
                    if (guard == null) break
                }

                val split = Pair(matching, rest)
                val found = split.first
                openItems.addAll(found)
                remaining.removeAll(found)
            }
            if (guard == null) break
        }

        openItems.addAll(remaining)
    }

    // ── Active-build promotion ──────────────────────────────────────────

    /** Records the header selected by [selector] when it is valid and not known yet. */
    fun registerActiveBuild() {
        val header = selector.getSelectedHeader()
        if (header != null) {
            val id = header.getId()
            if (header.isValid() && !buildsById.containsKey(id)) {
                buildsById[id] = header
            }
        }
    }

    // ── Lifecycle predicates ───────────────────────────────────────────

    /** Loading failed, and the entry is neither detected nor paused. */
    fun isBroken(): Boolean = loadFailed && !isDisabled() && !paused

    fun isDisabled(): Boolean = product.isDetected()

    /** see [PluginDescriptor.isBundledZip] */
    fun isRestricted(): Boolean = initialItem.item.isBundledZip()

    // ── Projection ─────────────────────────────────────────────────────

    /**
     * Projects this entry into the [ItemDescriptor] consumed by the rendering
     * layer. [currentItem] must be set.
     */
    fun buildState(pending: TaskRunner? = null): ItemDescriptor {
        val guard = PluginDescriptor.getHolder()

        val selectedHeader = selector.getSelectedHeader()
        val selectedId = selectedHeader?.getId() ?: 0

        // One page entry per known build.

        val pages = ArrayList<PageEntry>()

        for (id in pO.f(pO.h(pO.j(buildsById.keys)))) {
            val header = buildsById[id]!!
            val isSelected = selectedId == id
            val headerView = HeaderConverter.convert(header)
            val filter = UpdateFilter(selector)
            filter.select(header)

            val settings = channelSettings
            val appliedSettings: ToolDescriptor? = if (settings != null) {
                val applied = filter.applyTo(settings)
                if (guard == null) {
                    BaseMessage.setState(IntArray(5))
                    null
                } else applied
            } else null

            val baseBuild = PageEntry(isSelected, headerView, appliedSettings)

            pages.add(baseBuild)
            if (guard == null) break
        }

        val bundle = PageBundle(selectedHeader, pages)

        // Settings for the current build.

        val hasOverride = selector.getOverride() != null

        val currentFilter = UpdateFilter(selector)

        currentFilter.select(currentItem!!.item.getFeedItems())

        val settings = channelSettings
        val currentSettings = if (settings != null) {
            val applied = currentFilter.applyTo(settings)
            if (guard == null) null else applied
        } else null

        val config = UpdateConfig(hasOverride, currentSettings)

        val productInfo = ProductInfo(bundle, config)

        // Format open items, remembering the first unflagged one and the entries by key.

        val entries = ArrayList<FeedEntry2>()
        var firstUnflagged: FeedEntry2? = null
        val entriesByKey = LinkedHashMap<String?, FeedEntry2>()

        for (openItem in openItems) {
            val itemJson = openItem.item.toJson()
            val flag = itemJson.get(STRINGS[3]).getBooleanOr()
            val key = openItem.item.toJson().get(STRINGS[21]).getStringOr()
            val entry =
                FeedEntry2(
                    STRINGS[19] + entries.size,
                    flag,
                    openItem.getChannel().getPath(),
                    openItem.getInstallPath(),
                    FeedEntry2.from(openItem.item)
                )
            entries.add(entry)
            if (!flag && firstUnflagged == null) firstUnflagged = entry
            if (key != "") entriesByKey[key] = entry
            if (guard == null) break
        }

        val title =
            STRINGS[5] + currentItem!!.item.getIdField() + "-" + currentItem!!.getChannelPath()
        val productState = JsonDefaults.of(currentItem!!.item)
        val notPaused = !paused
        val setting: Setting? = if (pending != null) pending.findSetting(currentItem!!) else null
        val settingView = ItemConverter.fromSetting(setting)
        val displayPath = FileUtil.shortenPath(currentItem!!.getInstallPath())
        val installPath = currentItem!!.getInstallPath()
        val disabled = isDisabled()
        val broken = isBroken()
        val path = currentItem!!.item.getPath()
        val model = settingsModel
        val selectionDiffers = if (!needsRefresh) {
            selectedId != currentItem!!.item.getProductCode()
        } else false

        val updated = currentItem!!.isUpdated()
        val promoted = if (promoteUninstall) {
            currentItem!!.isUpdated()
        } else false

        val channel = channelSettings
        val productPath = product.getPath()
        var platform = PlatformInfo()

        val selected = selectedItem
        val selectedEntry: FeedEntry? = if (selected != null) {
            FeedEntry(selected.item, selected.item.getDescription())
        } else null
        val launchEntry = ItemConverter.fromEnvelope(buildLaunchInfo())
        val skippedEntry = ItemConverter.fromEnvelope(buildLaunchInfo(null, true, true))
        val latest = latestBuild

        val skipped = ArrayList<KeyValuePair>()

        // Each pair is built from the initial item.
        for (skippedBuild in skippedBuilds) {
            skipped.add(KeyValuePair(initialItem.item.getName(), initialItem.getProductKey()))
            if (guard == null) break
        }

        val single = if (entries.size <= 1) firstUnflagged else null
        val entryList = if (entries.size > 1) entries else emptyList()

        return ItemDescriptor(
            title,
            productState,
            notPaused,
            settingView,
            displayPath,
            installPath,
            disabled,
            broken,
            path,
            model,
            selectionDiffers,
            updated,
            promoted,
            channel,
            productPath,
            platform,
            selectedEntry,
            launchEntry,
            skippedEntry,
            latest,
            skipped,
            productInfo,
            single,
            entryList,
            entriesByKey
        )
    }

    // ── Lookups ────────────────────────────────────────────────────────

    /**
     * Resolves the [InstalledItem] for a wire-level item descriptor.
     *
     *   - null       → current item
     *   - otherwise  → the open item whose id and build match the descriptor
     */
    fun findItem(json: JsonObject?): InstalledItem? {
        val guard = PluginDescriptor.getHolder()

        if (json == null) return currentItem
        val items = getOpenItems()
        val descriptor = getObjectOrEmpty(json.get(STRINGS[7]))
        for (item in items) {
            val id = item.item.getIdField()
            if (id == descriptor.get(STRINGS[18]).getStringOr()
                && item.item.getBuild() == descriptor.get(STRINGS[12]).getStringOr()
            ) return item
            if (guard == null) break
        }
        return null
    }

    // ── Accessors ──────────────────────────────────────────────────────

    fun getCurrentItem(): InstalledItem = currentItem!!
    fun getChannelSettings(): ToolDescriptor? = channelSettings
    fun getChannelName(): String = channelSettings?.customName ?: ""
    fun getItems(): List<InstalledItem> = feedItems
    fun getCurrentBuild(): PluginDescriptor = currentItem!!.item
    fun getOpenItems(): List<InstalledItem> = openItems
    fun getSelectedItem(): InstalledItem? = selectedItem

    /** Envelope for [latestBuild], if any. */
    fun getLatestBuildInfo(): Envelope? = latestBuild?.let { Envelope(getCurrentItem().getChannel(), it, null) }
    fun getIdentifier(): String = currentItem?.getName() ?: product.getLabel()
    fun getProduct(): InstallationInfo = product
    fun getProductCode(): String = product.getPath()
    fun getSettingsModel(): ProductSettings = settingsModel
    fun isUpdateAvailable(): Boolean = channelSettings?.isInstallAutomatically ?: false && buildLaunchInfo() != null

    // ── Launch info ────────────────────────────────────────────────────

    /**
     * Builds the update payload for this entry.
     *
     *  - With a [pendingBuild]: null when [onlySkipped] is set, otherwise an
     *    envelope bound to the current installation when the build has the
     *    current item's name, or an unbound one.
     *  - Without one: an envelope for a skipped build when [acceptSkipped] is set.
     */
    fun buildLaunchInfo(
        localApplications: ItemInstallManager? = null,
        acceptSkipped: Boolean = false,
        onlySkipped: Boolean = false
    ): Envelope? {
        val label = '[' + getCurrentItem().getName() + ' ' + getCurrentItem().getChannel() + ']'
        val build = pendingBuild
        if (build != null) {
            if (onlySkipped) {
                Logger.info(STRINGS[11] + label)
                return null
            }

            if (!getCurrentItem().isInstalling() && getCurrentItem().getName() == build.getIdField())
                return Envelope(getCurrentItem().getChannel(), build, graphState)

            return Envelope(null, build, graphState)
        }

        return if (skippedBuilds.isNotEmpty() && acceptSkipped) {
            Envelope(getCurrentItem().getChannel(), pO.d(skippedBuilds), graphState)
        } else null
    }

    // ── Equality ───────────────────────────────────────────────────────

    /**
     * Identity matches the projection.
     */

    override fun equals(other: Any?): Boolean = other is LocalEntry && buildState(null) == other.buildState(null)
    override fun hashCode(): Int = buildState(null).hashCode()

    companion object {
        @JvmStatic
        val ITEM_COMPARATOR: Comparator<LocalEntry> =
            Comparator { first, second -> first.getIdentifier().compareTo(second.getIdentifier()) }

        private fun toCharArray(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2)
                chars[0] = (chars[0].code xor 4).toChar()
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var position = 0
            while (length > position) {
                val ch: Char = chars[position]
                val mask: Int = when (position % 7) {
                    0 -> 119
                    1 -> 125
                    2 -> 33
                    3 -> 24
                    4 -> 28
                    5 -> 11
                    else -> 4
                }
                chars[position] = (ch.code xor (key xor mask)).toChar()
                position++
            }
            return String(chars).intern()
        }

        private val STRINGS: Array<String>

        init {
            val decoded = arrayOfNulls<String>(22)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '\r'
            var position = -1
            outer@ while (true) {
                var key = 72
                position++
                var chunk = data.substring(position, position + chunkLength.code)
                var stage = -1
                while (true) {
                    val plain = decodeString(key, toCharArray(chunk))
                    if (stage == 0) {
                        decoded[count++] = plain
                        position += chunkLength.code
                        if (position >= dataLength) break@outer
                        chunkLength = data[position]
                    } else {
                        decoded[count++] = plain
                        position += chunkLength.code
                        if (position < dataLength) {
                            chunkLength = data[position]
                            continue@outer
                        }
                        data = ""
                        dataLength = data.length
                        chunkLength = '\u0004'
                        position = -1
                    }
                    key = 97
                    position++
                    chunk = data.substring(position, position + chunkLength.code)
                    stage = 0
                }
            }

            STRINGS = decoded as Array<String>
        }
    }
}
