package com.jetbrains.toolbox.tools.model

/**
 * The source of a [Feed]
 */
sealed interface FeedSource {
  /**
   * Local embedded feed source.
   */
  data object Embedded : FeedSource

  /**
   * Embedded feed source for the IDEs' endpoints at [host].
   */
  data class EmbeddedIdes(val host: String) : FeedSource

  /**
   * Feed source that has not been set.
   */
  data object Undefined : FeedSource

  /**
   * Offline feed source
   */
  data object Offline : FeedSource

  /**
   * Feed source pointing to feeds hosted on production servers
   */
  data object Production : FeedSource

  /**
   * Feed source pointing to feeds hosted on staging servers
   */
  data object Staging : FeedSource

  /**
   * Custom local feed
   */
  data class CustomFile(val path: String) : FeedSource

  /**
   * Custom remote feed
   */
  data class CustomUrl(val url: String) : FeedSource

  /**
   * Generic IDE feed at the given host.
   */
  data class Ides(val host: String) : FeedSource
}
