/*
 * Converts a decoded marketplace plugin payload into a MarketplacePlugin by copying its identity
 * fields and grouping name, description, organization, authors and source URL into a
 * PluginDescription, while the caller supplies the icon image.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.PluginAuthor
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.PluginIdSerializer
import com.jetbrains.toolbox.platform.plugins.PluginOrganization
import kotlinx.serialization.Serializable

/**
 * Wire form of a marketplace plugin. description, icon and sourceCodeUrl have defaults, so
 * payloads without them still decode.
 */
@Serializable
internal data class MarketplacePluginDto(
  val id: String,
  @Serializable(with = PluginIdSerializer::class)
  val xmlId: PluginId,
  private val name: String,
  private val description: String = "",
  private val lastUpdateDate: Long,
  private val organization: MarketplacePluginOrganizationDto,
  private val authors: List<MarketplacePluginAuthorDto>,
  private val icon: String? = null,
  private val sourceCodeUrl: String? = null,
) {
  /**
   * name goes into both the plugin and its description; a missing or blank sourceCodeUrl becomes
   * null, so both null and "  " give no link.
   */
  fun toMarketplacePlugin(
    icons: Image,
  ): MarketplacePlugin =
    MarketplacePlugin(
      id = id, xmlId = xmlId, name = name,
      description = PluginDescription(
        organization = organization.let { PluginOrganization(it.name, it.url, it.id, it.verified) },
        authors = authors.map {
          // Each author maps one-to-one and keeps its list position, and an empty authors list
          // gives an empty list.
          PluginAuthor(name = it.name, link = it.link)
        },
        name = name,
        description = description,
        sourceCodeUrl = sourceCodeUrl?.takeIf { it.isNotBlank() }
      ),
      lastUpdateDate = lastUpdateDate,
      icon = icons,
    )
}
