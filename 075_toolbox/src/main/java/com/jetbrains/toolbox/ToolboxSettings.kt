/*
 * Reads settings values from a wrapped node using decoded lookup keys, and returns nested path
 * mappings and launch options as typed objects. Its overrides map is passed unchanged to every
 * PathMappings built by entries. withOverrides returns a new instance rather than changing this
 * one.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ToolboxSettings(
  private val api: fR,
  private val overrides: Map<String, String> = emptyMap()
) {
  companion object {
    // Lookup keys are stored encoded: each blob is a run of segments, every segment after the first prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val keys: Array<String> = run {
      val decoded = arrayOfNulls<String>(18)
      var index = 0
      var blob = ""
      var length = blob.length
      var segmentLength = 6
      var position = -1
      var key = 61
      var secondBlob = false
      // Same segment walk as in PathMappings, here starting with lengths 6 and 8 and keys 61 and
      // 126, and filling 18 slots.
      while (true) {
        position++
        decoded[index++] = decrypt(key, blob.substring(position, position + segmentLength).encrypted())
        position += segmentLength
        if (position < length) {
          segmentLength = blob[position].code
          continue
        }
        if (secondBlob) {
          break
        }
        secondBlob = true
        blob = ""
        length = blob.length
        segmentLength = 8
        position = -1
        key = 126
      }
      decoded as Array<String>
    }

    /**
     * A one-character segment is XORed with 0x20; longer ones pass through.
     */
    private fun String.encrypted(): CharArray {
      val decrypted = this.toCharArray()
      if (decrypted.size < 2) {
        decrypted[0] = (decrypted[0].code xor 0x20).toChar()
      }
      return decrypted
    }

    /**
     * With key 61, index 0 XORs by 61 xor 47 = 18.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 47
          1 -> 58
          2 -> 103
          3 -> 64
          4 -> 27
          5 -> 57
          else -> 32
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  val name get() = this.api.a(keys[8]).readString("")
  /**
   * Boolean read that falls back to true when no value is present.
   */
  val home get() = this.api.a(keys[4]).getBoolean(true)
  val isSectionFlagEnabled get() = this.api.a(keys[14]).toObject().a(keys[13]).getBoolean()
  val version get() = this.api.a(keys[5]).toObject().a(keys[3]).readString("")
  val isAutoUpdate get() = this.api.a(keys[6]).getBoolean(true)
  /**
   * Each array element becomes a PathMappings that shares this instance's overrides.
   */
  val entries get() = this.api.a(keys[16]).toArray().map { json -> PathMappings(json.toObjectOrEmpty(), overrides) }

  fun findLaunchSpec(): VmOptionsSettings? {
    val json = this.api.a(keys[12]).toObject()
    // A null or empty object yields no spec at all, rather than a spec with empty lists.
    if (json.isNullOrEmpty) {
      return null
    }

    // Empty strings are dropped, so blank items never reach the option or merge lists.
    val options = json.a(keys[1]).toArray()
      .map { item -> item.toObject().a(keys[15]).getString() }
      .filter { option -> option.length > 0 }

    val merge = json.a(keys[2]).toArray()
      .map { option -> option.toObject().a(keys[9]).getString() }
      .filter { option -> option.length > 0 }

    val config = json.a(keys[7]).getString()
    val reference = json.a(keys[10]).getString()
    return VmOptionsSettings(options, merge, config, reference)
  }

  fun getOverrides(): Map<String, String> {
    return this.overrides
  }

  /**
   * Map plus keeps the current map intact, and a repeated key takes the new value.
   */
  fun withOverrides(override: Pair<String, String>): ToolboxSettings {
    return ToolboxSettings(this.api, overrides + override)
  }
}
