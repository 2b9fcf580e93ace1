@file:UseSerializers(SafeFeedLocationSerializer::class, SafeRemoteFeedItemSerializer::class, SafeRemotePatchItemSerializer::class)

package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Feed v1 document whose feeds, entries and patches are decoded with the
 * Safe* serializers, so list elements may be null.
 */
@Serializable
data class FeedV1SafeJson(
  @SerialName("feed_generation_time")
  val feedGenerationTime: String = "",
  @SerialName("feeds")
  val includedFeeds: List<FeedLocation?> = emptyList(),
  @SerialName("entries")
  val feedItems: List<@Serializable(with = SafeRemoteFeedItemSerializer::class) RemoteFeedItem?> = emptyList(),
  @SerialName("patches")
  val patches: List<@Serializable(with = SafeRemotePatchItemSerializer::class) RemotePatchItem?> = emptyList(),
  @SerialName("properties")
  val properties: List<FeedV1SafeProperty>? = null,
  @SerialName("i18n")
  val i18n: FeedV1I18n? = null,
  @SerialName("plugin_hashes_sha512")
  val enterprisePluginHashes: Map<String, List<String>> = emptyMap(),
)

private val logger: Logger = LoggerFactory.getLogger("FeedV1SafeJsonKt")

/**
 * Safely extract a string from a [JsonElement] by traversing a key path,
 * returning null if any step fails or the resulting string is empty.
 */
internal fun extractOsString(obj: JsonElement, vararg path: String): String? {
  return try {
    // An empty path converts obj itself.
    var current: JsonElement? = obj
    for (key in path) {
      // jsonObject throws when a step is not an object; a missing key gives null, which ?. carries
      // through the remaining keys.
      current = current?.jsonObject?.get(key)
    }
    // An empty string becomes null, so callers see one absent case.
    current.asString().ifEmpty { null }
  }
  catch (e: Exception) {
    // Any failure, including a non-object step, yields null instead of propagating.
    null
  }
}
