/*
 * Tracks update state for one product channel: the feed items installed in that channel, the
 * builds offered for it, and which build is accepted or skipped as an update. Callers add feed
 * items, call loadCurrentItem to fix the current item, then applyChannelSettings to build the
 * filter, and only then register builds, because considerItem and the snapshot need both the
 * current item and the filter. registerBuild feeds candidates through the filter into acceptedItem
 * or skippedItems. buildSnapshot and buildSelection turn that state into a FeedEntry and into
 * update or rollback selections.
 */
package com.jetbrains.toolbox.model

import c.b.e.JsonObject
import com.jetbrains.toolbox.Decision
import com.jetbrains.toolbox.ItemIndex
import com.jetbrains.toolbox.DownloadTaskManager
import com.jetbrains.toolbox.Converters
import com.jetbrains.toolbox.JsonFormat
import com.jetbrains.toolbox.ItemManager
import com.jetbrains.toolbox.UpdateFilter
import com.jetbrains.toolbox.ResolvedItem2
import com.jetbrains.toolbox.ItemGroup
import com.jetbrains.toolbox.BuildHistory
import com.jetbrains.toolbox.Channel
import com.jetbrains.toolbox.FeedItem
import com.jetbrains.toolbox.FileUtils

import java.io.File
import java.time.Instant

import org.tinylog.kotlin.Logger

/**
 * Holds the channel, its feed items and update candidates; most methods assume loadCurrentItem and
 * applyChannelSettings have already run.
 */
class UpdateItemState(private val rootItem: FeedItem) {
    private val context: Channel
    private var channelFailed = false
    private var loadState = LoadState.UNKNOWN
    /**
     * Channel options keyed by option id; each id keeps one entry, and buildSnapshot emits one
     * ServerConfig per entry in ascending id order.
     */
    private val buildsById = mutableMapOf<Int, ChannelOption>()
    private val feedItems: MutableList<FeedItem> = ArrayList()
    /**
     * When true, registerBuild ignores candidates, isFallback is false and the snapshot reports
     * the entry as disabled.
     */
    var skipped = false
    private var firstUpdate = Instant.ofEpochMilli(0)
    private var lastUpdate = Instant.ofEpochMilli(0)
    private var currentItem: FeedItem? = null
    /**
     * First candidate the filter accepts; considerItem never replaces it, while offerItem in
     * read-only contexts overwrites it.
     */
    private var acceptedItem: ToolboxItem? = null
    private lateinit var filter: UpdateFilter
    /**
     * Candidates the filter skipped, in registration order; buildSelection offers only the last
     * one.
     */
    private val skippedItems: MutableList<ToolboxItem> = ArrayList()
    /**
     * Sort key used by comparator; ascending, so index 0 comes first.
     */
    var index = 0
    private var isPromoteUninstall = false
    /**
     * Stays true until addFeedItem sees an item from another channel with the current channel id;
     * rollbackAvailable needs it false.
     */
    private var isStale = true
    private var channelSettings: ChannelSettings? = null
    private var settings = SettingsModel()
    private var preferredItem: FeedItem? = null
    private var fallbackItem: ToolboxItem? = null
    private var itemSource: ItemGroup? = null

    /**
     * Keeps only the first accepted candidate. If the current item itself is not declined, a
     * candidate must compare below it (compare(v, current) < 0), unless it is the same build. If
     * the current item is declined, every candidate reaches the filter.
     */
    private fun considerItem(v: ToolboxItem) {
        if (acceptedItem != null) {
            return
        }
        if (filter.evaluate(currentItem!!.baseItem) != Decision.DECLINED) {
            // The same build of the current product is evaluated even if it does not sort before the current one
            val sameBuild = currentItem?.baseItem?.productCode == v.productCode
                    && v.channelOption.matches(currentItem!!.baseItem.channelOption)
            if (!sameBuild && ToolboxItem.versionComparator().compare(v, currentItem?.baseItem) >= 0) {
                return
            }
        }

        // Decisions other than ACCEPTED and SKIPPED drop the candidate.
        when (filter.evaluate(v)) {
            Decision.ACCEPTED -> acceptedItem = v
            Decision.SKIPPED -> skippedItems.add(v)
            else -> return
        }
    }

    fun setPromoteUninstall(promoteUninstall: Boolean) {
        isPromoteUninstall = promoteUninstall
    }

    init {
        context = rootItem.channel
        addFeedItem(rootItem)
    }

    /**
     * Returns false for items of another channel. Before loadCurrentItem, getCurrentChannelId
     * falls back to the context's channel id.
     */
    fun addFeedItem(v: FeedItem): Boolean {
        if (v.channel != context) {
            if (v.channelId == getCurrentChannelId()) {
                isStale = false
            }
            return false
        }
        v.let {
            feedItems.add(it)
            // A later item with the same option id replaces the earlier option.
            buildsById[it.baseItem.channelOptionId] = it.baseItem.channelOption
        }

        return true
    }

    /**
     * Used only for read-only channels without uninstall promotion; a candidate with a different
     * channel id is ignored.
     */
    fun offerItem(v: ToolboxItem) {
        if (isReadOnly && !isPromoteUninstall) {
            if (getCurrentChannelId() != v.channelId) {
                return
            }
            acceptedItem = v
        }
    }

    /**
     * Read-only or fallback channels take the last added item; feedItems is never empty because
     * the constructor adds rootItem. Otherwise the build history picks it.
     */
    fun loadCurrentItem(history: BuildHistory) {
        if (isReadOnly || isFallback) {
            currentItem = feedItems.last()
            return
        }
        currentItem = history.resolveCurrent(feedItems)
    }

    /**
     * If building the filter throws, the channel is marked failed and a filter is built from the
     * current item instead, so loadCurrentItem must run first. The warning is logged only for
     * writable channels.
     */
    fun applyChannelSettings(channelSettings: ChannelSettings?) {
        this.channelSettings = channelSettings
        try {
            filter = UpdateFilter.create(this.channelSettings)

            filter.currentOption()?.let {
                // The filter's current option is added only if no build already claimed that id,
                // so feed and registered options win.
                if (it.id !in buildsById) {
                    buildsById[it.id] = it
                }
            }
        } catch (e: Throwable) {
            channelFailed = true
            filter = UpdateFilter.create(getCurrentItem())
            if (!context.isReadOnly) {
                Logger.a(y[15] + context)
            }
        }

        // An invalid default or channel option on the current item also marks the channel failed,
        // which turns isFallback on for writable, non-skipped channels.
        if (!getCurrentToolboxItem().defaultOption.isValid || !getCurrentToolboxItem().channelOption.isValid) {
            Logger.a(y[10] + context)
            channelFailed = true
        }
    }

    /**
     * For writable, non-fallback channels: a history selection becomes preferredItem only if it is
     * one of feedItems. If history finds no selection, the item installed under the first feed
     * item's install id becomes fallbackItem.
     */
    fun restoreSelection(history: BuildHistory) {
        if (!isReadOnly && !isFallback) {
            val selection = history.findSelected(feedItems)
            if (selection != null) {
                if (!feedItems.contains(selection)) {
                    return
                }
                preferredItem = selection
                return
            }
            fallbackItem = history.findItem(feedItems[0].installId)
        }
    }

    fun setSettings(settingsModel: SettingsModel) {
        settings = settingsModel
    }

    /**
     * A candidate is recorded only for writable, non-fallback, non-skipped channels whose channel
     * id matches the current one or lists it as compatible. Its option replaces any stored option
     * with the same id.
     */
    fun registerBuild(v: ToolboxItem): Boolean {
        if (isFallback) {
            return false
        }

        if (isReadOnly) {
            return false
        }

        if (skipped) {
            return false
        }

        if (getCurrentChannelId() != v.channelId) {
            if (!v.compatibleChannelIds.contains(getCurrentChannelId())) {
                return false
            }
        }

        buildsById[v.channelOptionId] = v.channelOption
        considerItem(v)
        return false
    }

    /**
     * Does nothing until a candidate has been accepted.
     */
    fun updateSource(graph: ItemIndex) {
        acceptedItem?.let {
            itemSource = graph.groupFor(it)
        }
    }

    /**
     * Rebuilds the list that getOpenFeedItems and findItemFor read. Example: items A in /x, B in
     * /y, C in /x with preferred locations /y then /x give B, A, C. Items outside every preferred
     * location keep their input order at the end. A list of zero or one item is copied without
     * resolving paths.
     */
    fun sortOpenFeedItems(openFeedItems: List<FeedItem>) {
        sortedFeedItems.let { sorted ->
            sorted.clear()

            if (openFeedItems.size <= 1) {
                sorted.addAll(openFeedItems)
            } else {
                val newFeedItems = openFeedItems.toMutableList()
                // Items located under the preferred locations go first, in the order of those locations
                channelSettings?.preferredLocations.orEmpty().forEach {
                    // Canonical paths make differently spelled paths to the same directory compare
                    // equal; canonicalPath can throw IOException.
                    val search = File(it.path).canonicalPath

                    if (search.isNotEmpty()) {
                        val (foundItems, _) = openFeedItems.partition { item ->
                            item.directory.canonicalPath == search
                        }
                        sorted.addAll(foundItems)
                        newFeedItems.removeAll(foundItems)
                    }
                }

                sorted.addAll(newFeedItems)
            }
        }
    }

    /**
     * Adds the filter's current option only when it is valid and its id is not yet stored.
     */
    fun registerCurrentBuild() {
        val filterCurrentPriority = filter.currentOption()

        filterCurrentPriority?.let { v ->
            v.id.let {
                if (v.isValid) {
                    if (it !in buildsById) {
                        buildsById[it] = v
                    }
                }
            }
        }
    }

    /**
     * True only when channel setup failed on a writable channel that is not skipped.
     */
    val isFallback get() = channelFailed && !isReadOnly && !skipped

    val isReadOnly get() = context.isReadOnly

    val isBlocked get() = rootItem.baseItem.isBlocked

    /**
     * Needs currentItem and filter to be set. currentPriority is 0 when the filter has no current
     * option, so no config is then flagged as current unless an option has id 0.
     */
    fun buildSnapshot(pending: DownloadTaskManager? = null): FeedEntry {
        val currentOption = filter.currentOption()
        val currentPriority = currentOption?.id ?: 0

        val serverConfigs = buildsById.keys.toList().sorted().map {
            val buildOption = buildsById[it]!!

            // Each stored option gets its own UpdateFilter built from filter and applied to that
            // option, and only that one is used to derive the option's settings.
            val filterCurrentOption = UpdateFilter(filter)
            filterCurrentOption.applyOption(buildOption)

            ServerConfig(
                currentPriority == it,
                ChannelOptionMapper.map(buildOption),
                channelSettings?.let { filterCurrentOption.applyTo(it) },
            )
        }

        val latestDecoded = ProductState(
            priority = currentOption,
            serverConfigurations = serverConfigs
        )

        val filterCurrentOption = UpdateFilter(filter)
        // The proxy settings come from a filter applied to the current item's default option.
        filterCurrentOption.applyOption(currentItem!!.baseItem.defaultOption)

        val proxyInfo = ProxyConfig(
            filter.customOption() != null,
            channelSettings?.let { filterCurrentOption.applyTo(it) }
        )

        val bundle = StateBundle(
            feedInfo = latestDecoded,
            proxyInfo
        )

        val actions = mutableListOf<ItemRow>()
        var changelog: ItemRow? = null
        val blockers = mutableMapOf<String, ItemRow>()

        // Builds one row per open feed item in sorted order, so sortOpenFeedItems must run first.
        getOpenFeedItems().forEachIndexed { index, feedItem ->
            val details = feedItem.baseItem.toJson()
            val changelogAdded = JsonFormat.getBoolean(details[y[11]])
            val rootProductCode = JsonFormat.getString(feedItem.baseItem.toJson()[y[17]])

            val record = ItemRow(
                y[12] + index,
                changelogAdded,
                feedItem.channel.productCode,
                feedItem.installPath,
                ItemRow.fromItem(feedItem.baseItem)
            )

            actions.add(record)

            // Keeps the first row whose flag is false as the single-item row.
            if (!changelogAdded && changelog == null) {
                changelog = record
            }

            if (rootProductCode.isNotEmpty()) {
                // Rows with the same root product code overwrite each other, so the last one wins.
                blockers[rootProductCode] = record
            }
        }

        return FeedEntry(
            tool = y[0] + currentItem!!.baseItem.channelId + "-" + currentItem!!.version,
            id = ProductDescriptor.from(currentItem!!.baseItem),
            isEnabled = !skipped,
            progress = Converters.toProgressInfo(pending?.requestFor(currentItem!!)),
            destination = FileUtils.displayPath(currentItem!!.installPath),
            currentFullPath = currentItem!!.installPath,
            isVersionDisabled = isReadOnly,
            isMarketplaceItem = isFallback,
            lastUpdateTime = currentItem!!.baseItem.buildDate,
            options = this.settings,
            rollbackAvailable = !isStale && currentPriority != currentItem!!.baseItem.channelOptionId,
            uninstallable = currentItem!!.canUninstall,
            uninstallAllowed = isPromoteUninstall && currentItem!!.canUninstall,
            toolboxInfo = channelSettings,
            statusVisibility = context.productCode,
            updateEligibility = StatusContainer(),
            changelogSelection = preferredItem?.let { feed ->
                ItemAction(feed.baseItem, feed.baseItem.details)
            },
            updateSelection = Converters.toSelectionInfo(buildSelection()),
            rollbackSelection = Converters.toSelectionInfo(buildSelection(null, true, true)),
            marketplaceOffer = fallbackItem,
            rollbackCandidates = skippedItems.map {
                FeedEntry2(rootItem.baseItem.displayVersion, rootItem.installId)
            },
            uniqueItem = if (actions.size > 1) null else changelog,
            items = if (actions.size > 1) actions else emptyList(),
            stateBundle = bundle,
            assetMap = blockers
        )
    }

    /**
     * A null argument returns the current item. Otherwise it reads a nested object and returns the
     * first open feed item whose channel id and product code both match, or null if none does.
     */
    fun findItemFor(json: JsonObject?): FeedItem? = when (json) {
        null -> {
            this.currentItem
        }

        else -> {
            val def = JsonFormat.getObject(json[y[4]])

            this.getOpenFeedItems().find { feedItem ->
                val item = feedItem.baseItem
                item.channelId == JsonFormat.getString(def[y[9]]) &&
                        item.productCode == JsonFormat.getString(def[y[16]])
            }
        }
    }

    fun getCurrentItem(): FeedItem = this.currentItem!!

    fun getChannelSettings(): ChannelSettings? = this.channelSettings

    fun getChannelName(): String = this.channelSettings?.channelName.orEmpty()

    fun getFeedItems(): List<FeedItem> = this.feedItems

    fun getCurrentToolboxItem(): ToolboxItem = this.currentItem!!.baseItem

    private val sortedFeedItems: MutableList<FeedItem> = ArrayList()

    fun getOpenFeedItems(): List<FeedItem> = this.sortedFeedItems

    /**
     * With nothing accepted, the last skipped candidate is returned only when acceptSkipped is
     * set. With a candidate accepted, onlySkipped gives null after logging. Otherwise the
     * candidate is returned, without a group when the current item is external or in another
     * channel. So buildSelection(null, true, true) yields a skipped build only while nothing is
     * accepted.
     */
    fun buildSelection(
        localApplications: ItemManager? = null,
        acceptSkipped: Boolean = false,
        onlySkipped: Boolean = false
    ): ResolvedItem2? {
        val actionContext = "[${getCurrentItem().channelId} ${getCurrentItem().channel}]"

        when (val selection = acceptedItem) {
            null -> {
                return if (skippedItems.isEmpty() || !acceptSkipped) {
                    null
                } else {
                    ResolvedItem2(
                        group = getCurrentItem().channel,
                        item = skippedItems.last(),
                        source = itemSource
                    )
                }
            }

            else -> {
                return when (onlySkipped) {
                    true -> {
                        Logger.info(y[1] + actionContext)
                        null
                    }

                    else -> {
                        if (getCurrentItem().isExternal || getCurrentItem().channelId != selection.channelId) {
                            ResolvedItem2(
                                group = null,
                                item = selection,
                                source = itemSource
                            )
                        } else {
                            ResolvedItem2(
                                group = getCurrentItem().channel,
                                item = selection,
                                source = itemSource
                            )
                        }
                    }
                }
            }
        }
    }

    fun getPreferredItem(): FeedItem? = this.preferredItem

    fun getFallbackSelection(): ResolvedItem2? = this.fallbackItem?.let { fallback ->
        ResolvedItem2(
            group = getCurrentItem().channel,
            item = fallback,
            source = null
        )
    }

    /**
     * Falls back to the context's channel id before loadCurrentItem has run.
     */
    fun getCurrentChannelId(): String = this.currentItem?.channelId ?: context.channelId

    fun getContext(): Channel = this.context

    fun getProductCode(): String = this.context.productCode

    fun getSettings(): SettingsModel = this.settings

    /**
     * Requires the channel's autoSelect flag to be true and a default selection to exist.
     */
    fun canAutoSelect(): Boolean = channelSettings?.autoSelect == true && buildSelection() != null

    /**
     * Equality and hashing build full snapshots on every call, so both need the current item and
     * filter set, and they change as state changes.
     */
    override fun equals(other: Any?): Boolean =
        if (other is UpdateItemState) buildSnapshot() == other.buildSnapshot() else false

    override fun hashCode(): Int = buildSnapshot().hashCode()

    companion object {
        private val y: Array<String> = decodeStrings()

        @JvmStatic
        val comparator: Comparator<UpdateItemState> = compareBy { it.index }

        // Builds the string table from its two encoded blocks
        private fun decodeStrings(): Array<String> {
            // The table has 22 slots. After each chunk, the character that follows it gives the
            // next chunk's length.
            val table = arrayOfNulls<String>(22)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 6
            var pos = -1
            var key = 94
            var secondBlock = false
            while (true) {
                pos++
                table[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                // The second block is read with its own first chunk length and key.
                secondBlock = true
                data = ""
                length = data.length
                chunk = 4
                pos = -1
                key = 10
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // A one-character chunk gets an extra XOR with 0x28 on that character before decode.
        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x28).toChar()
            }
            return cs
        }

        // XORs each character with the key XORed with a mask that repeats every seven positions.
        // The result is interned, so equal strings share one instance.
        private fun decode(key: Int, cs: CharArray): String {
            for (position in cs.indices) {
                val mask = when (position % 7) {
                    0 -> 57
                    1 -> 62
                    2 -> 46
                    3 -> 105
                    4 -> 37
                    5 -> 75
                    else -> 40
                }
                cs[position] = (cs[position].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
