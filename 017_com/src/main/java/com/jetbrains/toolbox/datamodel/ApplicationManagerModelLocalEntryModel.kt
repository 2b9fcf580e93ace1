/*
 * Holds one locally known tool entry as an immutable value, pairing its remote feed item with
 * local install state, paths, settings, license, update and rollback candidates, and ways to open
 * it.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.common.ActionProgress

/**
 * As a data class it has value equality and copy(). Only isInstalled (true) and progress (null)
 * have defaults, so every other field must be passed.
 */
data class ApplicationManagerModelLocalEntryModel(
  val feedItem: ApplicationManagerModelRemoteFeedItem,
  val isInstalled: Boolean = true,
  val progress: ActionProgress? = null,
  val displayPath: String,
  val fullPath: String,
  val isDetected: Boolean,
  val isLegacy: Boolean,
  val settingsModel: ToolSettingsModel,
  val shouldDisambiguate: Boolean,
  val canBeUninstalled: Boolean,
  val promoteUninstall: Boolean,
  val settings: ChannelSettings?,
  val channelId: String,
  val license: LicenseInfo,
  val installRollback: InstallItemInfo?,
  val defaultUpdate: InstallItemInfo?,
  val skippedUpdate: InstallItemInfo?,
  val downgrade: RemoteFeedItem?,
  val skippedUpdates: List<SkippedUpdateInfo>,
  val filter: ToolUpdateFilter,
  val defaultOpenItem: ToolOpenItem?,
  val openItems: List<ToolOpenItem>,
  val customItems: Map<String, ToolOpenItem>
)
