package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.platform.tools.available.AvailableLink

/**
 * Collects the [ApplicationQuality] values of a [Tool]'s versions, keeping only the first one per quality name.
 */
fun qualitiesOf(tool: Tool?): List<ApplicationQuality> =
  (tool?.toolVersions ?: emptyList())
    .map { it.quality }
    .distinctBy { it.name }

/**
 * Maps the product overview's and home links of a [Tool] into a list of [AvailableLink]. The home link labeled 'Home' comes first,
 * if the tool has a non-blank home URL.
 */
fun toolLinks(tool: Tool?): List<AvailableLink> {
  // A null tool has no links. A tool without a product overview gets at most the home link.
  if (tool == null) return emptyList()
  val overviewAdditionalLinks = tool.productOverview?.additionalLinks
    ?.map { link ->
      AvailableLink(
        type = link.type,
        label = link.name,
        url = link.link
      )
    } ?: emptyList()
  // An empty or whitespace-only home URL adds no home link.
  val homeLink = tool.homeUrl
    .takeUnless { it.isBlank() }
    ?.let { listOf(AvailableLink(type = "home", label = "Home", url = it)) }
    ?: emptyList()
  // The home link comes first, followed by the overview links in feed order.
  return (homeLink + overviewAdditionalLinks)
}
