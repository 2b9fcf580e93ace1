/*
 * Builds a fixed map of host capabilities and matches artifact requirement JSON against it through
 * QueryMatcher, returning the list the matcher yields. The map holds a version, the platform id,
 * the OS name, the first three home-path parts, the home path, a lazy path and the libc version.
 * Caller overrides are merged last, so an override key replaces the built-in value. Map keys come
 * from a companion string table filled once when the class loads.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.Version
import org.tinylog.kotlin.Logger

class CapabilityFilter(overrideCapabilities: Map<String, Any> = mapOf()) {
  private val capabilities: Map<String, Any>

  init {
    // getOrNull gives "" when the home path has fewer parts, so a one-part path yields "" for the
    // second and third entries. With map "+", the right side wins on duplicate keys.
    this.capabilities = mapOf(
      strings[13] to Version(strings[5]),
      strings[8] to EnvironmentInfo.instance.platformId,
      strings[10] to EnvironmentInfo.instance.osName,
      strings[0] to (EnvironmentInfo.instance.homePath.parts.getOrNull(0) ?: ""),
      strings[4] to (EnvironmentInfo.instance.homePath.parts.getOrNull(1) ?: ""),
      strings[12] to (EnvironmentInfo.instance.homePath.parts.getOrNull(2) ?: ""),
      strings[3] to EnvironmentInfo.instance.homePath,
      strings[1] to EnvironmentInfo.instance.lazyPath,
      strings[6] to EnvironmentInfo.instance.libcVersion) + overrideCapabilities

  }

  fun toRequirementList(requirements: JsonObject): List<String> {
    // A fresh QueryMatcher is built on each call, over the same capability map.
    return QueryMatcher(capabilities).matchQuery(requirements)
  }

  fun getFeedRequirements(feedItem: AppDescriptor): List<String> {
    // An artifact with null requirements is matched against an empty object instead.
    return toRequirementList(feedItem.artifact.requirements ?: JsonFactory.emptyObject)
  }

  fun logCapabilities() {
    capabilities.forEach { (k: String, v: Any?) ->
      Logger.info("$k${strings[2]}$v")
    }
  }

  companion object {
    private val strings: Array<String>

    init {
      // Fourteen slots are filled by two decodeBlock passes, and the second pass starts at the
      // index the first one returned.
      val decoded = arrayOfNulls<String>(14)
      val count = decodeBlock("", 16, 118, decoded, 0)
      decodeBlock("", 16, 124, decoded, count)
      @Suppress("UNCHECKED_CAST")
      val result = decoded as Array<String>
      strings = result
    }

    // the block holds length-prefixed chunks, the first chunk's length is passed in
    private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      // Each chunk after the first is preceded by one char whose code is its length. The method
      // returns the next free slot index.
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        out[index++] = decode(key, prepare(block.substring(position, position + length)))
        position += length
        if (position >= block.length) {
          return index
        }
        length = block[position].code
        position++
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A single-char chunk gets an extra XOR with 0x4c before decode.
        chars[0] = (chars[0].code xor 0x4c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 chars, and each char is XORed with key xor mask. For example,
        // index 8 uses mask 45 because 8 % 7 = 1. The result is interned.
        val mask = when (i % 7) {
          0 -> 53
          1 -> 45
          2 -> 88
          3 -> 105
          4 -> 31
          5 -> 24
          else -> 76
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
