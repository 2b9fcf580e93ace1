package com.jetbrains.toolbox.platform.plugins

/**
 * A marketplace the client plugins come from. The internal `pluginsSource` setting keeps its
 * [moniker] ("PROD" by default); [url] is the marketplace's address, taken from the
 * `toolbox.marketplace.url` system property (empty when it is not set).
 */
class MarketplaceInstance(val moniker: String, val url: String) {
  override fun toString(): String = moniker

  companion object {
    val PROD = MarketplaceInstance("PROD", System.getProperty("toolbox.marketplace.url").orEmpty())

    val values: List<MarketplaceInstance> = listOf(PROD)
  }
}
