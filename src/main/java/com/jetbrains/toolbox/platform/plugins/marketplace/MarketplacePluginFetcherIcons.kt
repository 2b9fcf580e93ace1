/*
 * Fetches a plugin's light and dark Marketplace icons concurrently and pairs the plugin's XML id
 * with an image built from both.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.image.internal.Image

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.fetchPluginIcons(
  plugin: MarketplacePluginDto,
  fetcher: MarketplacePluginFetcher,
  instance: MarketplaceInstance,
): Pair<PluginId, Image> {
  // Both requests start before either is awaited, so they run in parallel within the caller's
  // scope.
  val fetchLightIcon = async { fetcher.fetchIcon(instance, plugin, IconTheme.DEFAULT) }
  val fetchDarkIcon = async { fetcher.fetchIcon(instance, plugin, IconTheme.DARCULA) }

  // Awaiting the light icon first does not delay the dark fetch, which is already running.
  val lightIcon = fetchLightIcon.await()
  val darkIcon = fetchDarkIcon.await()

  // Without a dark variant the light icon is used for both themes
  return plugin.xmlId to image(lightIcon, darkIcon ?: lightIcon)
}
