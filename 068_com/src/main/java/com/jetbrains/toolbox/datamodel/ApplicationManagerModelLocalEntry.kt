/*
 * Models one local installation channel of a tool: it gathers the installed builds of that
 * channel, picks a root build, reads the channel's filter settings and history, and weighs remote
 * builds as update candidates. Calls run in a fixed order: the constructor and includeLocalItem,
 * then setRootFeedItem, then loadSettings (it reads the root item), then loadHistory,
 * includeRemoteItem, setPatches and setOpenItems. toJSON then builds the view model. Quality
 * levels, the filter and the root item are shared by the update, rollback and JSON paths, and
 * equality is defined on the built model.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.AcceptionLevels
import com.jetbrains.toolbox.ApplicationHistory
import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalApplicationsFilter
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.util.getPresentablePath

import java.io.File
import java.time.Instant
import java.util.Locale

import org.tinylog.kotlin.Logger

/**
 * The constructor item always joins the installed list, because its channel is by definition this
 * entry's channel.
 */
class ApplicationManagerModelLocalEntry(private val item: LocalFeedItem) {
  private val myLocalChannel: LocalChannel = item.channel
  private var myIsLegacyChannel = false
  /**
   * Maps quality order to quality. A later entry with the same order replaces the earlier one, so
   * each order appears once in the built model.
   */
  private val myQualityLevels = mutableMapOf<Int, ApplicationQuality>()
  private val myAllInstalledItems = mutableListOf<LocalFeedItem>()
  var isInstalling = false

  private var myExpiryDate = Instant.EPOCH
  private var myFallbackDate = Instant.EPOCH
  private var myIsLicenceRecurrent = false

  private var myRootFeedItem: LocalFeedItem? = null
  private var myDefaultUpdate: RemoteFeedItem? = null
  /**
   * Set only in loadSettings. updateDefaultUpdateItem, sortItems and toJSON throw if they run
   * before it.
   */
  private lateinit var myRemoteFilter: LocalApplicationsFilter
  private val mySkippedUpdateItems = mutableListOf<RemoteFeedItem>()
  var index: Int = 0

  private var myPromoteUninstall = false
  private var myIsTheOnlyOfItsType = false

  private var mySettings: ChannelSettings? = null
  private var mySettingsModel = ToolSettingsModel()
  private var myInstantRollback: LocalFeedItem? = null
  private var myDowngrade: RemoteFeedItem? = null
  private var myDefaultUpdatePatches: InstallPatchSequence? = null
  private val myOpenItems = mutableListOf<LocalFeedItem>()

  init {
    includeLocalItem(item)
    // Set after includeLocalItem so the entry starts as the only one of its type. Later
    // includeLocalItem calls from other channels of the same type clear it.
    myIsTheOnlyOfItsType = true
  }

  /**
   * Once an accepted default update is chosen, later candidates are ignored, so the first accepted
   * remote item wins.
   */
  private fun updateDefaultUpdateItem(item: RemoteFeedItem) {
    if (myDefaultUpdate != null) return

    // Goes on only if the filter declines the root build, or the candidate has the root's build at
    // a better quality, or compareByVersion orders the candidate before the root. Otherwise the
    // candidate is dropped. This needs the root item, so setRootFeedItem must run first.
    if (!(myRemoteFilter.accept(myRootFeedItem!!.feedItem) == AcceptionLevels.DECLINED || myRootFeedItem?.feedItem?.build == item.build && item.quality.isBetterThan(
        myRootFeedItem!!.feedItem.quality
      ) || RemoteFeedItem.compareByVersion.compare(item, myRootFeedItem?.feedItem) < 0)
    ) {
      return
    }

    // ACCEPTED becomes the default update, SKIPPED is kept for the automatic path in
    // getDefaultUpdateItem, and any other level discards the item.
    when (myRemoteFilter.accept(item)) {
      AcceptionLevels.ACCEPTED -> {
        myDefaultUpdate = item
      }
      AcceptionLevels.SKIPPED -> {
        mySkippedUpdateItems.add(item)
      }
      else -> {
        return
      }
    }
  }

  fun setPromoteUninstall(promoteUninstall: Boolean) {
    myPromoteUninstall = promoteUninstall
  }

  /**
   * An item from a different channel is rejected. If it has the same application type, this entry
   * is no longer the only one of its type.
   */
  fun includeLocalItem(item: LocalFeedItem): Boolean {
    if (item.channel != myLocalChannel) {
      if (item.applicationType == applicationType) myIsTheOnlyOfItsType = false
      return false
    }

    myAllInstalledItems.add(item)
    myQualityLevels[item.feedItem.qualityOrder()] = item.feedItem.quality
    return true
  }

  /**
   * Only detected entries that are not marked for uninstall take a reinstall item. The item
   * replaces any default update already chosen.
   */
  fun addReinstallItem(item: RemoteFeedItem) {
    if (!isDetected || myPromoteUninstall) {
      return
    }
    if (applicationType != item.applicationType) return

    myDefaultUpdate = item
  }

  fun setRootFeedItem(history: ApplicationHistory) {
    // Detected and legacy entries use the first installed item, which is the constructor's item.
    // Other entries let the history pick the active one among the installed items.
    if (isDetected || isLegacy) {
      myRootFeedItem = myAllInstalledItems.first()
      return
    }

    myRootFeedItem = history.getActiveItem(myAllInstalledItems)
  }

  fun loadSettings(channelSettings: ChannelSettings) {
    mySettings = channelSettings

    // If the settings cannot be parsed (any Throwable), the channel is treated as legacy and the
    // filter is built from the root build instead. The failure is logged only for channels that
    // are not detected.
    try {
      myRemoteFilter = LocalApplicationsFilter.fromSettingsJSON(channelSettings)

      // Adds the filter's quality as a level if no level with that order exists yet, so the
      // selected quality can be shown.
      myRemoteFilter.quality()?.let { filterQuality ->
        if (!myQualityLevels.containsKey(filterQuality.order)) {
          myQualityLevels[filterQuality.order] = filterQuality
        }
      }
    } catch (ex: Throwable) {
      myIsLegacyChannel = true
      myRemoteFilter = LocalApplicationsFilter.fromFeedItem(localItem)
      if (!myLocalChannel.isDetected) {
        Logger.debug(ex, "${STRINGS[5]}$myLocalChannel")
      }
    }

    // A root build with an invalid major version or quality also makes the channel legacy, even
    // when the settings parsed.
    if (!rootItem.majorVersion.isValid() || !rootItem.quality.isValid()) {
      Logger.debug("${STRINGS[4]}$myLocalChannel")
      myIsLegacyChannel = true
    }
  }

  fun loadHistory(history: ApplicationHistory) {
    if (isDetected || isLegacy) return

    // A rollback candidate is kept only if it is one of this channel's installed items. When any
    // candidate exists, even one not installed, the downgrade from history is not set.
    val instantRollbackItem = history.getInstantRollbackItem(myAllInstalledItems)
    if (instantRollbackItem != null) {
      if (instantRollbackItem in myAllInstalledItems) {
        myInstantRollback = instantRollbackItem
      }
      return
    }
    myDowngrade = history.rollbackItem
  }

  fun setSettingsModel(settings_model: ToolSettingsModel) {
    mySettingsModel = settings_model
  }

  fun includeRemoteItem(item: RemoteFeedItem) : Boolean {
    // Legacy, detected and installing entries take no remote data. Items of another type count
    // only if they list this type as superseded.
    if (isLegacy || isDetected || isInstalling) return false

    if (applicationType != item.applicationType && item.supersededTypes.contains(applicationType).not()) {
      return false
    }

    myQualityLevels[item.qualityOrder()] = item.quality
    updateDefaultUpdateItem(item)
    return false
  }

  /**
   * Legacy status is hidden while installing or for detected channels, so those entries follow
   * their own paths instead.
   */
  val isLegacy
    get() = myIsLegacyChannel && !isDetected && !isInstalling

  /**
   * Patches are looked up only for the default update. With no default update the patch sequence
   * stays unset.
   */
  fun setPatches(graph: ApplicationPackagePatchesGraph) {
    myDefaultUpdate?.let {
      myDefaultUpdatePatches = graph.select(it)
    }
  }

  fun setOpenItems(openFeedItems: List<LocalFeedItem>) {
    myOpenItems.clear()

    // Lists of zero or one item are copied as they are, with no canonical path lookup.
    if (openFeedItems.size <= 1) {
      myOpenItems.addAll(openFeedItems)
      return
    }

    // predefined ordering
    val restOfItems = openFeedItems.toMutableList()
    // Each ordering entry pulls in the open items whose canonical directory matches it, in
    // ordering order, and the rest follow in their original order. For example, items A(/x),
    // B(/y), C(/z) with ordering [/z, /x] end up as C, A, B.
    for (ordering in mySettings?.ordering ?: emptyList()) {
      val targetDir = File(ordering.path).canonicalPath
      if (targetDir.isNotEmpty()) {
        val itemsFromDir = openFeedItems.filter { it.applicationDir.canonicalPath == targetDir }
        myOpenItems.addAll(itemsFromDir)
        restOfItems.removeAll(itemsFromDir)
      }
    }

    // the rest of the items
    myOpenItems.addAll(restOfItems)
  }

  val isDetected: Boolean
    get() = myLocalChannel.isDetected

  /**
   * Like the step in loadSettings, but it also needs the filter quality to be valid before adding
   * it as a level.
   */
  fun sortItems() {
    myRemoteFilter.quality()?.let { filterQuality ->
      val qualityOrder = filterQuality.order
      if (filterQuality.isValid() && !myQualityLevels.containsKey(qualityOrder)) {
        myQualityLevels[qualityOrder] = filterQuality
      }
    }
  }

  fun toJSON(pending: ApplicationPendingActions? = null): ApplicationManagerModelLocalEntryModel {
    val filterQuality = myRemoteFilter.quality()
    // With no filter quality the order falls back to 0, so a level is marked selected only if its
    // order is 0.
    val filterQualityOrder = filterQuality?.order ?: 0
    // Levels are listed by ascending quality order. Each level carries settings JSON for a copy of
    // the filter switched to that quality, so choosing it can apply those settings directly.
    val qualityLevels = myQualityLevels.keys.toSet().toList().sorted().map { quality ->
      val qualityBuild = myQualityLevels[quality]!!

      val isSelected = filterQualityOrder == quality
      val qualityModel = qualityBuild.toModel()

      val openQualityFilter = LocalApplicationsFilter(myRemoteFilter).also { it.updateQuality(qualityBuild) }
      val openQualityFilterSettings = mySettings?.let { openQualityFilter.updateFilterSettingsJSON(it) }
      ToolUpdateQualityLevel(isSelected, qualityModel, qualityBuild, openQualityFilterSettings)
    }

    val toolUpdateQuality = ToolUpdateQuality(filterQuality, qualityLevels)

    val isReleaseVersionOnly = myRemoteFilter.majorVersion() != null
    // The version toggle works on a copy keyed to the root's major version. The live filter is
    // left unchanged.
    val openVersionFilter = LocalApplicationsFilter(myRemoteFilter).also { it.toggleVersionFilter(myRootFeedItem!!.feedItem.majorVersion) }
    val updateVersionFilterSettings = mySettings?.let { openVersionFilter.updateFilterSettingsJSON(it) }
    val updateVersion = ToolUpdateVersion(isReleaseVersionOnly, updateVersionFilterSettings)

    val filterModel = ToolUpdateFilter(toolUpdateQuality, updateVersion)

    val openItems = mutableListOf<ToolOpenItem>()
    var firstAdoptable: ToolOpenItem? = null
    val customNames = mutableMapOf<String, ToolOpenItem>()
    // Each open item gets an id built from a fixed prefix and its position in myOpenItems. A
    // custom name used twice maps to the last item that has it.
    for ((index, openItem) in myOpenItems.withIndex()) {
      val isRemoteDevelopment = openItem.feedItem.toJson()[STRINGS[13]].toBool()
      val customName = openItem.feedItem.toJson()[STRINGS[17]].asString()

      val modelItem = ToolOpenItem(
        id = "${STRINGS[19]}$index",
        isRemoteDevelopment = isRemoteDevelopment,
        channelId = openItem.channel.channelId,
        path = openItem.installDir,
        details = ToolOpenItem.fromFeedItem(openItem.feedItem),
      )
      openItems.add(modelItem)

      if (!isRemoteDevelopment && firstAdoptable == null) {
        firstAdoptable = modelItem
      }
      if (customName != "") {
        customNames[customName] = modelItem
      }
    }

    val application = ApplicationManagerModelRemoteFeedItem.fromFeedItem(myRootFeedItem!!.feedItem)
    val isNotUnderProgress = !isInstalling
    val isUnderProgress = pending?.isUnderProgress(myRootFeedItem!!)
    val location = getPresentablePath(myRootFeedItem!!.installDir)
    val targetLocationPath = myRootFeedItem!!.installDir
    val isDetected = isDetected
    val settingsModel = mySettingsModel
    // Switching quality is offered only when other entries of this type exist and the root's
    // quality differs from the filter's.
    val allowToSwitchQuality = !myIsTheOnlyOfItsType && filterQualityOrder != myRootFeedItem!!.feedItem.qualityOrder()
    val isAlreadyInstalled = myRootFeedItem!!.canBeUninstalled()
    val promoteUninstall = myPromoteUninstall && myRootFeedItem!!.canBeUninstalled()
    val channelSettings = mySettings
    val localChannelId = myLocalChannel.channelId
    val rollbackAsFeedItem = myInstantRollback?.feedItem
    val updateItem = getDefaultUpdateItem()?.remoteItem
    // Passing both flags yields null whenever an accepted default update exists. Otherwise it
    // yields the first skipped candidate.
    val updateItemIfAutomatic = getDefaultUpdateItem(acceptSkipped = true, onlySkipped = true)?.remoteItem
    val downgradeItem = myDowngrade
    return ApplicationManagerModelLocalEntryModel(
      application = application,
      isNotUnderProgress = isNotUnderProgress,
      isUnderProgress = isUnderProgress,
      location = location,
      targetLocationPath = targetLocationPath,
      isDetected = isDetected,
      settingsModel = settingsModel,
      allowToSwitchQuality = allowToSwitchQuality,
      isAlreadyInstalled = isAlreadyInstalled,
      promoteUninstall = promoteUninstall,
      channelSettings = channelSettings,
      localChannelId = localChannelId,
      rollback = rollbackAsFeedItem,
      update = updateItem,
      updateIfAutomatic = updateItemIfAutomatic,
      downgrade = downgradeItem,
      filter = filterModel,
      openItemsRemote = openItems.takeIf { it.size > 1 } ?: emptyList(),
      customNames = customNames,
    )
  }

  /**
   * A null subitem means the root build. Otherwise the first open item with a matching application
   * type and build is returned, or null if none matches.
   */
  fun findActivateItem(subitem: ToolOpenItem.FeedItem?): LocalFeedItem? {
    if (subitem == null) {
      return myRootFeedItem
    }

    for (item in openItems) {
      if (item.feedItem.applicationType == subitem.applicationType && item.feedItem.build == subitem.build) {
        return item
      }
    }

    return null
  }

  val localItem: LocalFeedItem
    get() {
      return myRootFeedItem!!
    }

  val settings: ChannelSettings?
    get() {
      return mySettings
    }

  val customName: String
    get() = mySettings?.customName ?: ""

  val installedItems: List<LocalFeedItem>
    get() {
      return myAllInstalledItems
    }

  val rootItem: RemoteFeedItem
    get() {
      return myRootFeedItem!!.feedItem
    }

  val openItems: List<LocalFeedItem>
    get() {
      return myOpenItems
    }

  fun getDefaultUpdateItem(acceptSkipped: Boolean = false, onlySkipped: Boolean = false): InstallItem? {
    // Installations set up via a link never get a default update.
    if (mySettings?.installedViaLink == true) {
      return null
    }

    val channelLogInfo = "${localItem.applicationType} ${localItem.channel}"
    myDefaultUpdate?.let {
      if (onlySkipped) {
        Logger.info("${STRINGS[16]}$channelLogInfo")
        return null
      } else {
        // A non-detected root of the same type stays bound to its channel. Otherwise the update is
        // issued with no channel.
        return if (localItem.isDetected.not() && localItem.applicationType == it.applicationType) {
          // currently managed local installation
          InstallItem(localItem.channel, it, myDefaultUpdatePatches)
        } else {
          // detected but not managed installation
          InstallItem(null, it, myDefaultUpdatePatches)
        }
      }
    }

    // Skipped candidates are used only when the caller asks for them, and the earliest one comes
    // first.
    if (mySkippedUpdateItems.isNotEmpty() && acceptSkipped) {
      return InstallItem(localItem.channel, mySkippedUpdateItems.first(), myDefaultUpdatePatches)
    }

    return null
  }

  val instantRollbackItem: LocalFeedItem?
    get() {
      return myInstantRollback
    }

  val downgradeItem: InstallItem?
    get() {
      // A downgrade stays on this channel and carries no patch sequence.
      val item = myDowngrade ?: return null
      return InstallItem(localItem.channel, item, null)
    }

  val applicationType: String
    get() {
      // Falls back to the channel's type before a root is set, as happens during construction.
      return myRootFeedItem?.applicationType ?: myLocalChannel.applicationType
    }

  val channel: LocalChannel
    get() {
      return myLocalChannel
    }

  fun getChannelId(): String {
    return myLocalChannel.channelId
  }

  fun getPromoteUninstall(): Boolean {
    return myPromoteUninstall
  }

  fun getSettingsModel(): ToolSettingsModel {
    return mySettingsModel
  }

  fun hasAutoUpdate(): Boolean {
    // Auto-update needs both the automatic-install setting and an accepted default update. Skipped
    // candidates do not count.
    return mySettings?.installAutomatically == true && getDefaultUpdateItem() != null
  }

  /**
   * Equality and hashCode both compare whole built models, so they need a fully loaded entry and
   * rebuild the model on every call.
   */
  override fun equals(other: Any?): Boolean {
    return if (other is ApplicationManagerModelLocalEntry) {
      toJSON() == other.toJSON()
    } else false
  }

  override fun hashCode(): Int {
    return toJSON().hashCode()
  }

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    // Builds the string table from its encoded segments
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(21)
      var count = 0
      val segments = listOf(Triple("", 7, 10), Triple("", 15, 57))
      for ((data, firstLength, key) in segments) {
        var chunkLength = firstLength
        var pos = -1
        while (true) {
          pos++
          table[count++] = decodeChunk(key, prepareChunk(data.substring(pos, pos + chunkLength)))
          pos += chunkLength
          if (pos >= data.length) break
          chunkLength = data[pos].code
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * A chunk shorter than two characters has its character flipped with 0x79 before the main
     * decoding.
     */
    private fun prepareChunk(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x79).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the segment key combined with a mask that cycles every seven
     * positions.
     */
    private fun decodeChunk(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 15
          1 -> 50
          2 -> 106
          3 -> 88
          4 -> 13
          5 -> 98
          else -> 121
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    /**
     * Entries are ordered by index, then by presentable name in the default locale ignoring case,
     * then by channel id.
     */
    val compareForFeed: Comparator<ApplicationManagerModelLocalEntry> = Comparator { a, b ->
      if (a.index != b.index) {
        a.index.compareTo(b.index)
      } else if (a.rootItem.presentableFullName.lowercase(Locale.getDefault()) != b.rootItem.presentableFullName.lowercase(Locale.getDefault())) {
        a.rootItem.presentableFullName.lowercase(Locale.getDefault()).compareTo(b.rootItem.presentableFullName.lowercase(Locale.getDefault()))
      } else if (a.isDetected && b.isDetected) {
        a.channelId.compareTo(b.channelId)
      } else {
        a.channelId.compareTo(b.channelId)
      }
    }
  }
}
