/*
 * Keeps the update state of one product: the installed items on its channel, a version filter
 * built from the channel settings, the versions offered from the feed and picks from the install
 * history. These become install requests and a catalog snapshot. selectCurrentItem has to run
 * before applyChannelSettings, because the fallback filter and the validity check read the current
 * item. applyChannelSettings has to run before considerVersion (reached through offerUpdate),
 * registerChannel or buildState, which read the lateinit filter. Feed versions go through
 * offerUpdate into considerVersion, which either fixes a pending version or collects skipped ones.
 * resolveAction turns that result into a request, and buildState snapshots drive equality, hashing
 * and the result of resolveAction.
 */
package com.jetbrains.toolbox.serialization

import c.b.e.JsonObject

import com.jetbrains.toolbox.Decision
import com.jetbrains.toolbox.InstalledItem
import com.jetbrains.toolbox.InstallHistory
import com.jetbrains.toolbox.InstallRequest
import com.jetbrains.toolbox.GraphNode
import com.jetbrains.toolbox.ChannelDescriptor
import com.jetbrains.toolbox.ItemMappers
import com.jetbrains.toolbox.UpdatePlanner
import com.jetbrains.toolbox.UpdateFilter
import com.jetbrains.toolbox.JsonHelper
import com.jetbrains.toolbox.ToolboxItemManager
import com.jetbrains.toolbox.TaskManager
import com.jetbrains.toolbox.FileUtils

import java.io.File
import java.time.Instant
import java.util.LinkedHashMap

import org.tinylog.b.VX

/**
 * Tracks the update state for a single product, including its channels, current version, pending updates,
 * error state, pause/resume, and auto-update eligibility.
 */
class UpdateStateTracker(private val initialItem: InstalledItem) {
    /** Channel descriptor identifying the product this tracker manages. */
    private val product: ChannelDescriptor = initialItem.getChannel()

    /** Set when the channel settings could not be applied or the current version is not supported. */
    private var failed: Boolean = false

    private var status: Status = Status.UNKNOWN

    /**
     * Maps channel level to [BuildNumber] for all discovered channels.
     */
    private val channelsById: MutableMap<Int, BuildNumber> = LinkedHashMap()

    /** All installed items matching this tracker's product channel. */
    private val items: MutableList<InstalledItem> = ArrayList()

    /**
     * Kotlin runs initialisers in declaration order, so items and channelsById above already exist
     * when addItem runs here. The fields declared below are set only after this block.
     */
    init {
        // Because product was taken from this item's channel, the item is expected to land in
        // items, which gives selectCurrentItem a non-empty list to pick from.
        addItem(initialItem)
    }

    /** Whether updates for this product are paused. */
    var isPaused: Boolean = false

    private var lastUpdated: Instant = Instant.EPOCH

    private var lastChecked: Instant = Instant.EPOCH

    /** The currently installed item selected by [selectCurrentItem]. */
    private var currentItem: InstalledItem? = null

    /** The target update version from the feed, if one has been accepted. */
    private var pendingVersion: FeedItem? = null // null - no update has been accepted yet

    /** Filter used to evaluate which versions are acceptable for this product. */
    private lateinit var versionFilter: UpdateFilter

    /** Versions from the feed that the version filter skipped. */
    private val skippedVersions: MutableList<FeedItem> = ArrayList()

    private var revision: Int = 0

    /** Whether uninstall promotion is active for this product. */
    private var isPromoteUninstall: Boolean = false

    /** Cleared when an item of the same product but another channel is added. */
    private var enabled: Boolean = true

    /** Channel-specific settings. */
    private var channelSettings: ChannelInfo? = null

    private var settings: AppSettings = AppSettings()

    /** Installed item picked from the install history by [selectPreviousItem]. */
    private var previousItem: InstalledItem? = null

    /** Version picked from the install history when no previous item was found. */
    private var fallbackVersion: FeedItem? = null

    /** Resolved update graph node for the pending version, used during download. */
    private var graphNode: GraphNode? = null
    /**
     * Open items reordered by sortFeedItems. buildState turns them into feed cards, and findItem
     * searches them.
     */
    private val feedItems: MutableList<InstalledItem> = ArrayList()

    /**
     * The flag stops acceptVersion from taking a version, and it decides whether the snapshot
     * reports the current item's installable state as an uninstall promotion.
     */
    fun setPromoteUninstall(promoteUninstall: Boolean) {
        this.isPromoteUninstall = promoteUninstall
    }

    /**
     * Only the first accepted version sticks: once pendingVersion is set, later offers are ignored
     * here, unlike acceptVersion, which replaces it.
     */
    private fun considerVersion(version: FeedItem) {
        if (this.pendingVersion != null) {
            return
        }
        val appFilter = this.versionFilter
        // The comparison step runs only when the filter does not decline the current version's own
        // settings. A declined current version lets every candidate go straight to the filter.
        if (appFilter.evaluate(this.currentItem!!.getSettings()) != Decision.DECLINED) {
            val currentBuild = this.currentItem?.getSettings()?.getBuild()
            // The same build on a matching channel is always evaluated
            val sameBuild = currentBuild == version.getBuild() &&
                    version.getChannel().isMatch(this.currentItem!!.getSettings().getChannel())
            // Here a candidate that compares greater than or equal to the current version is
            // dropped before filtering, unless it is the same build on a matching channel.
            if (!sameBuild && FeedItem.getComparator().compare(version, this.currentItem?.getSettings()) >= 0) {
                return
            }
        }
        val filterResult = this.versionFilter.evaluate(version)

        // ACCEPTED fixes the pending version and SKIPPED appends to skippedVersions, in offer
        // order. Any other decision discards the version.
        if (filterResult == Decision.ACCEPTED) {
            this.pendingVersion = version
        } else {
            if (filterResult != Decision.SKIPPED) {
                return
            }
            skippedVersions.add(version)
        }
    }

    /**
     * Registers an installed item of this tracker's product and records its channel.
     * An item of another channel whose name equals the product id disables the tracker.
     */
    fun addItem(item: InstalledItem): Boolean {

        // A matching item also records its channel under its channel level. An item with the same
        // level replaces the earlier channel stored at that level.
        if (item.getChannel() == this.product) {
            this.items.add(item)
            this.channelsById.put(item.getSettings().getChannelLevel(), item.getSettings().getChannel())
            return true
        }
        // Such an item is not stored, yet it clears enabled. This later feeds the channel-mismatch
        // flag in buildState.
        if (item.getItemName() == getProductId()) {
            this.enabled = false
        }
        return false
    }

    fun acceptVersion(version: FeedItem) {
        // Direct acceptance applies only to a detected product that is not being promoted for
        // uninstall, and only to versions carrying this product's id.
        if (isProductActive() && !this.isPromoteUninstall) {
            if (getProductId() != version.getAppId()) {
                return
            }
            this.pendingVersion = version
        }
    }

    fun selectCurrentItem(history: InstallHistory) {
        // A detected or failed product takes the most recently added item. Any other state lets
        // the install history choose among the items.
        if (isProductActive() || isInErrorState()) {
            this.currentItem = this.items.last()
            return
        }
        this.currentItem = history.resolveItem(this.items)
    }

    fun applyChannelSettings(channelSettings: ChannelInfo?) {
        // The settings are stored before the filter is built, so they stay set even when building
        // fails.
        this.channelSettings = channelSettings
        try {
            val updateFilterFactory = UpdateFilter.factory
            this.versionFilter = updateFilterFactory.applyTo(this.channelSettings)
            val appFilter = this.versionFilter
            val channelMinimumVersion = appFilter.getMinimumVersion()

            // The filter's minimum version is registered as a channel keyed by its number, without
            // overwriting a channel already known at that level.
            if (channelMinimumVersion != null && !this.channelsById.containsKey(
                    channelMinimumVersion.getNumber()
                )
            ) {
                this.channelsById.put(channelMinimumVersion.getNumber(), channelMinimumVersion)
            }
        } catch (th: Throwable) {
            // Any failure, including an Error, marks the tracker failed and falls back to a filter
            // built from the current item. This needs currentItem to be set, or getCurrentItem
            // throws.
            this.failed = true
            this.versionFilter =
                UpdateFilter.factory.fromInstalledItem(getCurrentItem())
            if (!product.isDetected()) {
                VX.j.a(ENCODED_STRINGS[13] + this.product)
            }
        }
        // The check runs whether or not the filter was built, so an invalid major version or
        // channel on the current version also marks the tracker failed.
        if (!getCurrentVersion().getMajorVersion().isValid() || !getCurrentVersion().getChannel()
                .isValid()
        ) {
            VX.j.a(ENCODED_STRINGS[15] + this.product)
            this.failed = true
        }
    }

    fun registerChannel() {
        val appFilter = this.versionFilter
        val channelMinimumVersion = appFilter.getMinimumVersion()

        if (channelMinimumVersion != null) {
            val number = channelMinimumVersion.getNumber()
            // Unlike applyChannelSettings, this path also needs the minimum version to be valid
            // before adding it. It never replaces an existing entry either.
            if (channelMinimumVersion.isValid() && !this.channelsById.containsKey(number)) {
                this.channelsById[number] = channelMinimumVersion
            }
        }
    }

    fun selectPreviousItem(history: InstallHistory) {
        // History lookups happen only for a product that is neither detected nor failed.
        if (!isProductActive() && !isInErrorState()) {
            val matchingItem = history.findMatchingItem(this.items)
            if (matchingItem != null) {
                // A history match that is not one of this tracker's items sets nothing. It also
                // skips the fallback lookup.
                if (!this.items.contains(matchingItem)) {
                    return
                }
                this.previousItem = matchingItem
                return
            }
            // With no match, the fallback comes from the version of the first registered item.
            this.fallbackVersion = history.findVersion(this.items[0].getVersion())
        }
    }

    fun setSettings(settings_model: AppSettings) {
        this.settings = settings_model
    }

    /**
     * The result is false on every path. The useful effects are the recorded channel and the call
     * to considerVersion.
     */
    fun offerUpdate(version: FeedItem): Boolean {
        if (isInErrorState()) {
            return false
        }
        if (isProductActive()) {
            return false
        }
        if (isPaused) {
            return false
        }
        // Only versions of this product or of a product depending on it are considered
        if (getProductId() != version.getAppId() && !version.getDependencyNames().contains(getProductId())) {
            return false
        }
        // The offered version's channel is recorded before filtering, even if considerVersion
        // later drops the version, and it overwrites any channel at the same level.
        channelsById.put(version.getChannelLevel(), version.getChannel())
        considerVersion(version)
        return false
    }

    fun resolveGraphNode(graph: UpdatePlanner) {
        val pending = this.pendingVersion
        if (pending != null) {
            // The graph node is looked up only when a pending version exists. Otherwise the
            // earlier node, if any, stays.
            this.graphNode = graph.findUpdatePath(pending)
        }
    }

    fun sortFeedItems(openFeedItems: List<InstalledItem>) {
        this.feedItems.clear()
        // With zero or one item there is nothing to reorder, so the list is copied as it is.
        if (openFeedItems.size <= 1) {
            feedItems.addAll(openFeedItems)
            return
        }

        val mutableOpenItems: MutableList<InstalledItem> = openFeedItems.toMutableList()
        val openPaths = this.channelSettings?.getOpenPaths() ?: emptyList()

        // Items whose canonical file path equals an open path's canonical path move to the front,
        // in open-path order. All other items follow in their original order. For example, items
        // A, B, C with one open path pointing at C give C, A, B.
        for (entry in openPaths) {
            val openPath = entry.getValue()
            val openPathFile = File(openPath)
            // Resolving the canonical path touches the file system and can throw IOException. The
            // same holds for the items' files below.
            val openPathCanonical = openPathFile.canonicalPath

            if (openPathCanonical.isNotEmpty()) {
                val pickedItems = mutableListOf<InstalledItem>()
                val remainingItems = mutableListOf<InstalledItem>()

                // Process each item based on their path
                for (item in openFeedItems) {
                    val installedItemFile = item.getFile()
                    val installedCanonicalPath = installedItemFile.canonicalPath

                    if (installedCanonicalPath == openPathCanonical) {
                        pickedItems.add(item)
                    } else {
                        remainingItems.add(item)
                    }
                }

                // Only the first list of the pair, the items matching this path, is taken.
                val (addedItems) = Pair(pickedItems, remainingItems)
                this.feedItems.addAll(addedItems)
                mutableOpenItems.removeAll(addedItems)
            }
        }

        this.feedItems.addAll(mutableOpenItems)
    }

    fun isInErrorState(): Boolean {
        // A paused or detected product is never reported as failed, even after failed was set.
        return failed && !isProductActive() && !isPaused
    }

    fun isProductActive(): Boolean {
        return product.isDetected()
    }

    fun getChannelSettings(): ChannelInfo? {
        return this.channelSettings
    }

    fun getChannelName(): String {
        val channel = this.channelSettings
        // Without channel settings the name is an empty string.
        return channel?.getName() ?: ""
    }

    fun getItems(): List<InstalledItem> {
        return items
    }

    fun getFallbackAction(): InstallRequest? {
        val oldVersion = fallbackVersion
        if (oldVersion != null) {
            // The request uses the current item's channel and carries no graph node.
            return InstallRequest(getCurrentItem().getChannel(), oldVersion, null)
        }
        return null
    }

    fun resolveAction(
        localApplications: ToolboxItemManager? = null,
        acceptSkipped: Boolean = false,
        onlySkipped: Boolean = false
    ): InstallRequest? {
        // The bracketed name and channel label only the log messages below.
        val productName = "[" + getCurrentItem().getItemName() + " " + getCurrentItem()
            .getChannel() + "]"
        if (this.pendingVersion != null) {
            // onlySkipped suppresses a pending version. So with a pending version the skipped-only
            // call returns null, and without one it behaves like acceptSkipped.
            if (onlySkipped) {
                VX.j.b(ENCODED_STRINGS[8] + productName)
                return null
            }
            // Since && binds tighter than ||, this reads as "(current item not detected and its
            // name equals the pending app id) or no manager passed". Calls that use the default
            // null manager therefore always get the current item's channel.
            if (!getCurrentItem().isDetected() && getCurrentItem()
                    .getItemName() == pendingVersion!!.getAppId() || localApplications == null
            ) {
                return InstallRequest(
                    getCurrentItem().getChannel(),
                    pendingVersion!!,
                    graphNode
                )
            } else {
                // The null channel is taken only when a manager was passed and the first condition
                // failed.
                return InstallRequest(null, pendingVersion!!, graphNode)
            }
        }
        VX.j.b(ENCODED_STRINGS[10] + productName)
        // The most recently skipped version is offered, and only when the caller asks for skipped
        // versions.
        if (skippedVersions.isNotEmpty() && acceptSkipped) {
            return InstallRequest(
                getCurrentItem().getChannel(),
                skippedVersions.last(), graphNode
            )
        }
        val message =
            ENCODED_STRINGS[22] + skippedVersions.size + ENCODED_STRINGS[20] + acceptSkipped + ' ' + productName
        VX.j.b(message)
        return null
    }

    fun getCurrentVersion(): FeedItem {
        return currentItem!!.getSettings()
    }

    fun getCurrentItem(): InstalledItem {
        return currentItem!!
    }

    fun getFeedItems(): List<InstalledItem> {
        return feedItems
    }

    fun getPreviousItem(): InstalledItem? {
        return previousItem
    }

    fun getRevision(): Int {
        return revision
    }

    fun setRevision(number: Int) {
        this.revision = number
    }

    fun getProductId(): String {
        return product.getChannelId()
    }

    fun getProduct(): ChannelDescriptor {
        return product
    }

    fun getProductKey(): String {
        return product.getFullPath()
    }

    fun getSettings(): AppSettings {
        return settings
    }

    /**
     * Builds a snapshot of the current tracker state.
     *
     * @param pending Optional task manager used to look up a pending task for the current item.
     */
    fun buildState(pending: TaskManager? = null): CatalogEntry {
        // With no minimum version, level 0 serves as the minimum. Only a channel stored at level 0
        // can then be flagged.
        val minimumDevelopmentChannel = versionFilter.getMinimumVersion()
        val minimumLevel = minimumDevelopmentChannel?.getNumber() ?: 0
        val enabledChannels = mutableListOf<FeatureSettings>()
        // Channels are walked from highest level to lowest. For example, levels 1, 3 and 5 with a
        // minimum of 3 give the order 5, 3, 1, with only 3 flagged.
        channelsById.keys.sorted().reversed().toMutableList().forEach {
            val channelInfo = channelsById[it]!!
            val developmentMode = minimumLevel == it
            // Each channel gets its own copy of the filter with that channel as its minimum, so
            // the tracker's filter is not changed. Without channel settings the result is null.
            val updateFilterResult = UpdateFilter(versionFilter)
            updateFilterResult.setMinimumVersion(channelInfo)
            val generatedVersion = channelSettings?.let { CS ->
                updateFilterResult.applyTo(CS)
            }
            enabledChannels.add(FeatureSettings(developmentMode, channelInfo, generatedVersion))
        }
        val appSettings = Release(minimumDevelopmentChannel, enabledChannels)
        // Resolve tool settings
        val targetPlatform = this.versionFilter.getTargetPlatform() != null
        val toolboxUpdateFilter = UpdateFilter(versionFilter)

        // The tool state uses another filter copy pinned to the current item's major version. Like
        // the lines above, it needs currentItem and channel data to be set.
        toolboxUpdateFilter.setMinimumVersion(currentItem!!.getSettings().getMajorVersion())
        val versionFile = channelSettings?.let { toolboxUpdateFilter.applyTo(it) }
        val toolboxSettings = ToolboxState(targetPlatform, versionFile)
        val productVersion = ProductVersion(appSettings, toolboxSettings)
        var lastError: FeedCard? = null
        // Resolve feed items
        val feedCards = mutableListOf<FeedCard>()
        val availableUpdates = mutableMapOf<String, FeedCard>()
        getFeedItems().forEachIndexed { index, item ->
            val resolvedError =
                JsonHelper.getBooleanOrDefault(item.getSettings().toJson().get(ENCODED_STRINGS[5]))
            val alreadyInstalled =
                JsonHelper.getStringOrDefault(item.getSettings().toJson().get(ENCODED_STRINGS[3]))

            val entry = FeedCard(
                ENCODED_STRINGS[16] + index,
                resolvedError,
                item.getChannel().getFullPath(),
                item.getInstallPath(),
                FeedCard.toTrimmedCard(item.getSettings())
            )
            feedCards.add(entry)
            // lastError keeps the first card whose flag is false. Later cards do not replace it.
            if (!resolvedError && lastError == null) {
                lastError = entry
            }
            // Cards with a non-empty string under that key are indexed by it. A repeated key keeps
            // the last card.
            if (alreadyInstalled != "") {
                availableUpdates.put(alreadyInstalled, entry)
            }
        }
        val displayName =
            ENCODED_STRINGS[21] + currentItem!!.getSettings().getAppId() + "-" + currentItem!!.getChannelId()
        return CatalogEntry(
            displayName,
            ItemData.from(currentItem!!.getSettings()),
            !isPaused,
            ItemMappers.toProgressState(pending?.findTask(currentItem!!)),
            FileUtils.normalizeAppPath(currentItem!!.getInstallPath()),
            currentItem!!.getInstallPath(),
            isProductActive(),
            (isInErrorState()),
            currentItem!!.getSettings().getHomeUrl(),
            settings,
            if (!enabled) {
                // The flag can be true only after an item of another channel cleared enabled, and
                // then only when the minimum level differs from the current item's channel level.
                minimumLevel != currentItem!!.getSettings().getChannelLevel()
            } else {
                false
            },
            (currentItem!!.isInstallable()),
            (if (isPromoteUninstall) currentItem!!.isInstallable() else false),
            channelSettings,
            product.getFullPath(),
            StatusWrapper(),
            previousItem?.let {
                TimedFeedItem(
                    it.getSettings(),
                    it.getSettings().getTimestamp()
                )
            },
            ItemMappers.toDisplayItem(resolveAction()),
            ItemMappers.toDisplayItem(resolveAction(acceptSkipped = true, onlySkipped = true)),
            fallbackVersion,
            skippedVersions.map {
                CredentialsOf(
                    initialItem.getSettings().getVersionName(),
                    initialItem.getVersion()
                )
            },
            productVersion,
            if (feedCards.size <= 1) lastError else null,
            if (feedCards.size > 1) feedCards else emptyList(),
            availableUpdates
        )

    }

    public fun canAutoApply(): Boolean {
        // With default arguments resolveAction returns non-null exactly when a pending version
        // exists, so auto-apply needs both enabled channel settings and a pending version.
        return channelSettings?.isEnabled() == true && resolveAction() != null
    }


    public fun findItem(json: JsonObject?): InstalledItem? {
        if (json == null) {
            // A null object selects the current item, which may itself be null.
            return this.currentItem
        } else {
            val items = this.getFeedItems()

            val localItem = json[ENCODED_STRINGS[4]]
            val localItemObject = JsonHelper.asObjectOrEmpty(localItem)
            for (it in items) {
                val appId: String =
                    it.getSettings().getAppId()
                val valuesToInstall = JsonHelper.getStringOrDefault(
                    localItemObject[ENCODED_STRINGS[24]]
                )

                // An item matches when both its app id and its build equal the strings read from
                // the nested object. The first match in feed order is returned, and null if none
                // matches.
                if (appId == valuesToInstall) {
                    val build = it.getSettings().getBuild()
                    val buildTemp = JsonHelper.getStringOrDefault(
                        localItemObject[ENCODED_STRINGS[23]]
                    )
                    if (build == buildTemp) {
                        return(it)
                    }
                }
            }
            return null
        }
    }

    public override fun equals(other: Any?): Boolean {
        // Equality compares full snapshots, so each comparison rebuilds buildState on both sides.
        // It throws if either tracker lacks a current item or a filter.
        return (other is UpdateStateTracker)
                && buildState() == (other as UpdateStateTracker).buildState()
    }

    public override fun hashCode(): Int {
        // The hash is also taken from a freshly built snapshot, so it changes whenever the tracker
        // state changes.
        return buildState().hashCode()
    }

    companion object {
        /**
         * The table is built once when the companion initialises. The indexes used in this class
         * refer to its 25 entries.
         */
        private val ENCODED_STRINGS: Array<String> = decodeStrings()

        /**
         * Installable current items sort before non-installable ones. When both or neither are
         * installable, the FeedItem comparator orders their current versions.
         */
        val ITEM_COMPARATOR: Comparator<UpdateStateTracker> =
            Comparator { first: UpdateStateTracker, second: UpdateStateTracker ->
                // A tracker whose current item is not installable sorts after one whose item is
                if (!first.getCurrentItem().isInstallable() && second.getCurrentItem().isInstallable()) {
                    return@Comparator 1
                }
                if (!second.getCurrentItem().isInstallable() && first.getCurrentItem().isInstallable()) {
                    return@Comparator -1
                }
                // Otherwise the versions decide
                FeedItem.getComparator().compare(first.getCurrentVersion(), second.getCurrentVersion())
            }

        // Two packed tables of length-prefixed entries; the first entry of each table has a fixed length
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // There is one slot per entry. count advances after each entry, across both tables.
            val strings = arrayOfNulls<String>(25)
            var count = 0
            var packed = ""
            var chunkLength = 13
            var key = 58
            var offset = -1
            var secondTable = false
            while (true) {
                // The offset first skips the prefix character. After a chunk is read, the
                // character that follows gives the next chunk's length.
                offset++
                strings[count++] = decode(key, toCharArrayFixed(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < packed.length) {
                    chunkLength = packed[offset].code
                    continue
                }
                // When the first table runs out, the loop restarts on the second one with its own
                // key and first-entry length. When the second runs out, the loop ends.
                if (secondTable) {
                    break
                }
                packed = ""
                chunkLength = 5
                key = 2
                offset = -1
                secondTable = true
            }
            return strings as Array<String>
        }

        private fun toCharArrayFixed(value: String): CharArray {
            val ca = value.toCharArray()
            // A one-character chunk is XORed with 59 beforehand. Longer chunks are left as they
            // are.
            if (ca.size < 2) {
                ca[0] = (ca[0].code xor 59).toChar()

            }
            return ca
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters, so index 9 uses the same mask as index
                // 2.
                val mask = when (index % 7) {
                    0 -> 44
                    1 -> 108
                    2 -> 94
                    3 -> 121
                    4 -> 110
                    5 -> 107
                    else -> 59
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded entries share a single String instance.
            return String(chars).intern()
        }
    }
}
