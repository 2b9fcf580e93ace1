/*
 * Builds a JSON feed parser from the capabilities, the OS filter and an optional link updater,
 * then passes it with the signature manager to a V1 decoder. parse feeds a stream through that
 * decoder and logs a summary of what was decoded.
 */
package com.jetbrains.toolbox.feed

import java.io.InputStream

import org.tinylog.kotlin.Logger

class ApplicationFeedJSONLoader(
  signatures: SignatureManager,
  capabilities: Capabilities,
  linkUpdater: LinkUpdater? = null,
  osFilter: (String) -> Boolean = ::acceptOS
) {
  private val feedParser: JsonFeedParser = JsonFeedParser {
    this.capabilities = capabilities
    this.osFilter = osFilter
    // The filter accepts only items whose package type is not Unknown.
    this.feedFilter = { it: RemoteFeedItem -> it.`package`.type != ApplicationPackageType.Unknown }
    // Without a link updater, no location or feed mapper is set here.
    if (linkUpdater != null) {
      this.locationMapper = linkUpdater::updateIfNeeded
      this.feedMapper = linkUpdater::updateIfNeeded
    }
  }

  private val decoder: RawFeedV1Decoder = RawFeedV1Decoder(signatures, feedParser)

  /**
   * The URL and eTag are used only in the log message and do not affect decoding.
   */
  fun parse(urlToLog: String, data: InputStream, eTag: String? = null): FeedV1Json {
    val parsed = decoder.decode(data)
    val msg = "Parsed feed from $urlToLog: " +
      "feed generation time: ${parsed.feedGenerationTime}, " +
      "eTag: $eTag, " +
      "includes: ${parsed.includedFeeds.size}, " +
      "items: ${parsed.feedItems.size}, " +
      "patches: ${parsed.patches.size}, " +
      "enterprisePluginHashes for plugins: ${parsed.enterprisePluginHashes.keys.joinToString(", ")}"
    Logger.debug(msg)
    return parsed
  }
}
