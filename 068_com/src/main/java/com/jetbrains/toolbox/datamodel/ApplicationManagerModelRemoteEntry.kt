package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalChannel

class ApplicationManagerModelRemoteEntry(item: RemoteFeedItem) {
  /**
     * Application ID.
     */
  private val myApplicationType: String

  private var myRootItem: RemoteFeedItem

  /**
     * Remote feed items of the same type (the [myApplicationType]).
     * The root is one of these items and can change in [sortItems].
     */
  private val myAllRemoteItems: MutableList<RemoteFeedItem> = ArrayList()

  /**
     * Mapping Build <-> [InstallPatchSequence] selected from the patches graph.
     */
  private val myPatches: MutableMap<String?, InstallPatchSequence?> = LinkedHashMap()

  /**
     * Builds marked as installed.
     */
  private val myInstalledBuilds: MutableSet<String?> = LinkedHashSet()

  val rootItem: RemoteFeedItem
    /**
     * Representative feed item of this entry.
     */
    get() = myRootItem

  val applicationType: String
    /**
     * @return application ID of this entry
     */
    get() = myApplicationType

  val remoteItems: MutableList<RemoteFeedItem>
    /**
     * All feed items that contribute to the current.
     */
    get() = myAllRemoteItems

  /**
     * Return `true` if uses this item as extra to rootItem.
     *
     * @param item item to use
     * @return if was used
     */
  fun includeRemoteItem(item: RemoteFeedItem): Boolean {
    if (myApplicationType != item.applicationType) {
      return false
    }
    myAllRemoteItems.add(item)
    return true
  }

  /**
     * Records that the given build was installed locally.
     *
     * @param build build number
     */
  fun markInstalledBuild(build: String) {
    myInstalledBuilds.add(build)
  }

  /**
     * Stores, for each remote item, the patch sequence that the graph selects for it.
     *
     * @param graph patches graph
     */
  fun setPatches(graph: ApplicationPackagePatchesGraph) {
    for (item in myAllRemoteItems) {
      val patch = graph.select(item) ?: continue
      myPatches[item.build] = patch
    }
  }

  /**
     * Picks the root by [RemoteFeedItem.compareByQualityAndVersion] and sorts the remote items by [RemoteFeedItem.compareByVersion].
     */
  fun sortItems() {
    // pick the max by quality and version as a representative build
    val item = myAllRemoteItems.maxWithOrNull(RemoteFeedItem.compareByQualityAndVersion)
    if (item == null) return
    myRootItem = item
    myAllRemoteItems.sortWith(RemoteFeedItem.compareByVersion)
  }

  /**
     * @param targetChannel   channel to install in
     * @param applicationType application ID of the feed item
     * @param build           feed item build version to install
     * @return install item
     */
  fun findInstallItem(targetChannel: LocalChannel?, applicationType: String, build: String): InstallItem? {
    for (item in myAllRemoteItems) {
      if (item.applicationType == applicationType && item.build == build) {
        return findInstallItem(targetChannel, item)
      }
    }
    return null
  }

  fun findInstallItem(targetChannel: LocalChannel?, item: RemoteFeedItem): InstallItem {
    return InstallItem(targetChannel, item, myPatches[item.build])
  }

  /**
     * Returns the valid feed item with the lowest quality order whose build is not older than the given one.
     *
     * @param build given build
     * @return re-install feed item or `null` if there is no such or it has the given build.
     */
  fun findReinstallItem(build: String): RemoteFeedItem? {
    var item: RemoteFeedItem? = null
    for (feedItem in myAllRemoteItems) {
      if (((item == null || !item.isValid()) ||
        item.qualityOrder() > feedItem.qualityOrder()) &&
        Version(build).compareTo(Version(feedItem.build)) <= 0
      ) {
        item = feedItem
      }
    }
    return if (item?.build == build) null else item
  }

  fun toJSON(): ApplicationManagerModelRemoteEntryModel {
    val item = ApplicationManagerModelRemoteFeedItem.fromFeedItem(this.rootItem)
    val fullName = this.rootItem.presentableFullName
    val remoteItems = myAllRemoteItems.toList()
    val installedBuilds = myInstalledBuilds.toList()
    val parentModel = ToolOpenItem.fromFeedItem(myAllRemoteItems.minByOrNull { x -> x.quality.getOrder() } ?: rootItem)
    return ApplicationManagerModelRemoteEntryModel(
      item, false, fullName, remoteItems, installedBuilds, parentModel
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other !is ApplicationManagerModelRemoteEntry) {
      return false
    }
    return this.toJSON() == other.toJSON()
  }

  override fun hashCode(): Int {
    return this.toJSON().hashCode()
  }

  init {
    myRootItem = item
    myApplicationType = item.applicationType
    this.includeRemoteItem(item)
  }

  companion object {
    val compareForFeed: Comparator<ApplicationManagerModelRemoteEntry> = Comparator { remoteEntry1: ApplicationManagerModelRemoteEntry, remoteEntry2: ApplicationManagerModelRemoteEntry ->
      val feedPriority1 = remoteEntry1.rootItem.orderValue
      val feedPriority2 = remoteEntry2.rootItem.orderValue
      if (feedPriority1 == feedPriority2) {
        RemoteFeedItem.compareByNameAndVersion.compare(remoteEntry1.rootItem, remoteEntry2.rootItem)
      } else {
        feedPriority1 - feedPriority2
      }
    }
  }
}
