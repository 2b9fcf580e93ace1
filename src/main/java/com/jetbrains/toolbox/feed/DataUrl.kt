package com.jetbrains.toolbox.feed

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("com.jetbrains.toolbox.feed.DataUrl")
/**
 * Media type runs up to the first ',' and may carry parameters such as ";charset=utf-8"; a trailing
 * ";base64" is captured separately.
 */
private val dataUrlRegex ="""data:([^;,][^,]*?)((?:;base64)?),(.*)""".toPattern()

/**
 * Takes the media type attribute value (Can look something like "data:image/png;base64,iVBORw0...") and tries to parse
 * it with the data URL pattern
 * Returns null in case something went wrong
 */
fun mediaTypeToRawData(dataUrl: String): Pair<String,ByteArray>? {
  val matchedResult = dataUrlRegex.matcher(dataUrl).takeIf { it.matches() } ?: return null
  val isBase64Encoded = matchedResult.group(2).isNotEmpty()
  val mediaType = matchedResult.group(1)
  val data = matchedResult.group(3)

  return runCatching {
    if (isBase64Encoded) {
      // Tries the URL-safe alphabet first; data containing '+' or '/' throws there and is decoded
      // again with the standard alphabet.
      try { Base64.getUrlDecoder().decode(data) }
      catch (e: IllegalArgumentException) { Base64.getDecoder().decode(data) }
    }
    else {
      URLDecoder.decode(data.replace("+", "%2B"), StandardCharsets.UTF_8).toByteArray()
    }
  }
      .onFailure { logger.warn("Failed to decode malformed raw data for $mediaType media type") }
      .getOrNull()?.let { mediaType to it }
}
