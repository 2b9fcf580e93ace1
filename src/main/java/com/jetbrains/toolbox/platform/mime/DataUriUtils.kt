/*
 * Parses a DataUri back into its media type and decoded bytes. A regex splits the value, the
 * base64 marker picks between Base64 decoding and percent-decoding, and any decoding failure is
 * logged and returned as null.
 */
@file:JvmName("DataUriKt")

package com.jetbrains.toolbox.platform.mime

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("com.jetbrains.toolbox.platform.mime.DataUri")

// data:image/png;base64,<image data>
private val dataUrlRegex = Pattern.compile("data:([^;,]+)(?:;(?!base64,)[^;,]*)*((?:;base64)?),(.*)")

@OptIn(ExperimentalEncodingApi::class)
fun DataUri.toRawData(): Pair<String, ByteArray>? {
  // Returns null unless the value has the form "data:<type>[;<parameter>]*[;base64],<data>".
  val groups = dataUrlRegex.matcher(value).takeIf { it.matches() } ?: return null
  val isBase64 = groups.group(2).isNotEmpty()
  val mediaType = groups.group(1)
  val data = groups.group(3)

  val rawData = runCatching {
    if (isBase64) {
      try {
        // The URL-safe alphabet is tried first; if it rejects characters such as '+' or '/', the
        // standard alphabet is tried instead.
        Base64.UrlSafe.decode(data)
      } catch (e: IllegalArgumentException) {
        Base64.decode(data)
      }
    } else {
      // URLDecoder also turns '+' into a space, so "a+b" yields the bytes of "a b".
      URLDecoder.decode(data, StandardCharsets.UTF_8).toByteArray(StandardCharsets.UTF_8)
    }
  }.getOrElse {
    logger.warn("Failed to decode malformed raw data for $mediaType media type")
    null
  } ?: return null
  return mediaType to rawData
}
