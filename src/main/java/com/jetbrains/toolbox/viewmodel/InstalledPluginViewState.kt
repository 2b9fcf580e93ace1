package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.plugins.PluginId

/**
 * An installed plugin as the plugins page shows it: its version and vendor, the update the
 * marketplace offers for it, if any, and the action running for it, if any.
 */
data class InstalledPluginViewState(
  override val id: PluginId,
  override val name: String,
  val version: BuildNumber,
  override val icon: Image?,
  override val bundled: Boolean,
  val vendor: String,
  override val actionProgress: ActionProgress? = null,
  val update: MarketplacePluginUpdate? = null,
) : PluginViewState
