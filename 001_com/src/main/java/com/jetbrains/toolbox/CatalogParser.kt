/*
 * Reads a JSON object into typed results: artifact entries with optional tokens, application
 * descriptors, patch items and a string-to-string map. Every public method reads one key, taken
 * from the strings table built when the object is initialised, and returns an empty result when
 * that key is missing. Descriptors and patch items are kept only when their OS value fits the
 * flags in Settings.instance and they are valid. Descriptors must also have no requirements left
 * by the CapabilityFilter.
 */
package com.jetbrains.toolbox

import c.b.a.ListSerializer
import c.b.e.JsonArray
import c.b.e.JsonElement
import c.b.e.JsonObject
import c.b.e.jsonObject

import com.jetbrains.toolbox.auth.AuthToken
import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.AuthInfo
import com.jetbrains.toolbox.serialization.PatchInfo

import org.tinylog.kotlin.Logger

/**
 * Turns JSON payloads into typed structures, keeping only the entries that fit the current platform.
 */
object CatalogParser {
  public fun readEntries(myJson: JsonObject): List<NamedPayload> = parseEntries(myJson)

  public fun readApplications(myJson: JsonObject, capabilities: CapabilityFilter): List<AppDescriptor> {
    return parseApplications(myJson, capabilities)
  }

  public fun readStringMap(myJson: JsonObject): Map<String, String> = parseStringMap(myJson)

  private fun parseEntries(myJson: JsonObject): List<NamedPayload> {
    // A missing key yields an empty list, while a present value that is not an array, or any
    // element that is not an object, is passed to AwEatFood.fail.
    val raw: JsonElement? = myJson.get(strings[8])
    if (raw == null) {
      return emptyList()
    }
    if (raw !is JsonArray) {
      AwEatFood.fail(strings[19])
    }

    val artifacts: MutableList<NamedPayload> = ArrayList()
    for (entry in raw) {
      if (entry !is JsonObject) {
        AwEatFood.fail(strings[18])
      }

      // Entries whose id is missing or empty are dropped. The token under strings[5] is decoded
      // only when present, otherwise the payload carries null.
      val artifactId: String? = entry.get(strings[6])?.let { JsonFactory.contentOrDefault(it) }
      var payload: NamedPayload? = null

      if (!artifactId.isNullOrEmpty()) {
        val importedState: AuthToken? = entry.get(strings[5])?.let { JsonFactory.json.decodeFromJsonElement(AuthToken.serializer(), it) }
        payload = NamedPayload(artifactId, importedState)
      }
      if (payload != null) {
        artifacts.add(payload)
      }
    }
    return artifacts
  }

  private fun parseApplications(
    myJson: JsonObject,
    capabilities: CapabilityFilter,
  ): List<AppDescriptor> {
    // Without this key nothing is parsed and the result is empty.
    if (!myJson.containsKey(strings[17])) {
      return emptyList()
    }
    val results: MutableList<AppDescriptor> = ArrayList()
    val array = myJson.get(strings[2]) as? JsonArray
    if (array == null) {
      AwEatFood.fail(strings[0])
    }
    for (element in array) {
      if (element !is JsonObject) {
        AwEatFood.fail(strings[12])
      }
      // A missing OS field becomes an empty string, and matchesPlatform then decides whether the
      // element is read any further.
      val os = element.get(strings[10])?.let { JsonFactory.getByPath(it) }?.let { JsonFactory.contentOrDefault(it) } ?: ""
      if (!matchesPlatform(os)) {
        continue
      }
      val capabilityElement = element.get(strings[1])?.let { JsonFactory.getByPath(it) }
      // A missing capability element is treated as JsonFactory.emptyObject, so requirements are
      // still computed for it.
      val capabilityJson = capabilityElement?.jsonObject ?: JsonFactory.emptyObject

      // Only descriptors without unmet requirements are kept.
      if (capabilities.toRequirementList(capabilityJson).isNotEmpty()) {
        continue
      }

      // Decoding happens only after both checks pass. A descriptor that decodes but is not valid
      // is logged and skipped instead of failing the whole list.
      val descriptor = JsonFactory.json.decodeFromJsonElement(AppDescriptor.serializer(), element)

      if (!descriptor.isValid) {
        Logger.c(strings[14] + descriptor)

        continue
      }
      results.add(descriptor)
    }
    return results
  }

  /**
   * The flag for the running OS decides: on Windows the value must equal strings[7], on Linux
   * strings[13] and on macOS strings[4]. With no flag set, every value is accepted.
   */
  private fun matchesPlatform(os: String): Boolean {
    return when {
      Settings.instance.isWindowsOs && os != strings[7] -> false
      Settings.instance.isLinuxOs && os != strings[13] -> false
      Settings.instance.isMacOs && os != strings[4] -> false
      else -> true
    }
  }
  /**
   * Same rule as matchesPlatform, compared against the AuthInfo constants instead of strings.
   */
  private fun matchesOs(os: AuthInfo): Boolean {
    return when {
      Settings.instance.isWindowsOs && os != AuthInfo.Windows -> false
      Settings.instance.isLinuxOs && os != AuthInfo.Linux -> false
      Settings.instance.isMacOs && os != AuthInfo.MacOs -> false
      else -> true
    }
  }

  public fun parseVisibleItems(myJson: JsonObject): List<PatchInfo> {
    val json = JsonFactory.json
    val serializer = ListSerializer(PatchInfo.serializer())
    // The whole list is decoded first, then items for another OS or not valid are removed, keeping
    // the original order.
    val element = myJson.get(strings[11]) ?: return emptyList()
    return json.decodeFromJsonElement(serializer, element).filter { item -> matchesOs(item.os) && item.isValid }
  }

  private fun parseStringMap(myJson: JsonObject): Map<String, String> {
    // A missing or non-array value gives an empty map. Entries with a null or blank side are
    // skipped, a repeated key keeps its last value, and LinkedHashMap keeps the order of first
    // insertion.
    val items = myJson.get(strings[15]) as? JsonArray ?: return emptyMap()
    val mapping: MutableMap<String, String> = LinkedHashMap()
    for (item in items) {
      val type = JsonFactory.getByPath(item)?.let { JsonFactory.contentOrDefault(it) }
      val os = JsonFactory.getByPath(item)?.let { JsonFactory.contentOrDefault(it) }
      if (type == null || os == null) {
        continue
      }
      if (type.isBlank() || os.isBlank()) {
        continue
      }
      mapping[type] = os
    }
    return mapping
  }

  /**
   * Only one-character chunks get an extra XOR with 0x3e before decode.
   */
  private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x3e).toChar()
    }
    return chars
  }

  /**
   * Each character is XORed with the key combined with a mask picked by its position modulo 7. The
   * result is interned.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 120
        1 -> 33
        2 -> 22
        3 -> 21
        4 -> 16
        5 -> 29
        else -> 62
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

  // The keys are stored encoded in two blobs and decoded once on initialisation.
  private val strings: Array<String> = run {
    val decoded = Array(22) { "" }
    var count = 0
    var blob = ""
    var blobLength = "".length
    var chunkLength = '%'.code
    var offset = -1
    var key = 126
    var lastBlob = false
    // Within a blob, the character right after each chunk gives the next chunk's length. When a
    // blob runs out, the second one is loaded with its own key and first length, and the loop ends
    // once that one is used up.
    while (true) {
      offset++
      decoded[count++] = decode(key, toChars(blob.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset < blobLength) {
        chunkLength = blob[offset].code
        continue
      }
      if (lastBlob) {
        break
      }
      blob = ""
      blobLength = "".length
      chunkLength = 6
      offset = -1
      key = 30
      lastBlob = true
    }
    decoded
  }
}
