/*
 * Immutable value pairing a remote feed entry with its versions and install state; feedItem, name,
 * versions and stable must be supplied.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelRemoteEntryModel(
  val feedItem: ApplicationManagerModelRemoteFeedItem,
  val isInstalled: Boolean = false,
  val isOnline: Boolean = false,
  val name: String,
  val versions: List<RemoteFeedItem>,
  val installedBuilds: List<String> = emptyList(),
  val stable: ToolOpenItem.FeedItem?,
  val license: LicenseInfo = LicenseInfo(),
)
