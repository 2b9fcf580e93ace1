package com.jetbrains.toolbox.platform.plugins.marketplace

import kotlinx.serialization.Serializable

/**
 * Wire form of a plugin's author (written from MarketplacePluginDto, which maps it to PluginAuthor);
 * an author without a profile link decodes with a null link.
 */
@Serializable
internal data class MarketplacePluginAuthorDto(
  val name: String,
  val link: String? = null,
)
