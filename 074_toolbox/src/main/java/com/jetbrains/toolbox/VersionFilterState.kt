/*
 * Holds a serializable SealedMessage state whose six constructor properties all have defaults, so
 * it can be built with no arguments. equals and hashCode are written by hand over the same six
 * properties, which keeps them consistent, while withRunning produces a copy with only running
 * changed. The toString text and the private currentVersion value come from a thirteen-entry
 * string table unpacked once in the companion.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import com.jetbrains.toolbox.model.ReleaseNote

@Serializable
class VersionFilterState (
  val enabled: Boolean = false,
  val title: String? = null,
  val settings: ReleaseNote? = null,
  val running: Boolean = false,
  @SerialName("compatibility_issues")
  val compatibilityIssues: List<String> = emptyList(),
  @SerialName("filter_options")
  val filterOptions: FeedItemList = FeedItemList(emptyList())
)  :
SealedMessage() {
  /**
   * The new instance reuses the same title, settings and list references, and only running
   * differs.
   */
  public override fun withRunning(
    running: Boolean
  ): VersionFilterState {
    return VersionFilterState(enabled, title, settings, running, compatibilityIssues, filterOptions)
  }

  public override fun isRunning(): Boolean {
    return running
  }

  public override fun toString(): String {
    return """${strings[2]}$enabled${strings[8]}$title${strings[0]}$settings${strings[11]}$running${strings[6]}$compatibilityIssues${strings[7]}$filterOptions"""
  }

  /**
   * Fields are folded with a multiplier of 31 in declaration order, where false and null count as
   * 0. With all defaults the result is still 1 after compatibilityIssues, because an empty List
   * hashes to 1, and it then becomes 31 plus filterOptions.hashCode().
   */
  public override fun hashCode(): Int {
    var result = (if (enabled) 1 else 0)
    result = result * 31 + (title?.hashCode() ?: 0)
    result = result * 31 + (settings?.hashCode() ?: 0)
    result = result * 31 + (if (running) 1 else 0)
    result = result * 31 + compatibilityIssues.hashCode()
    result = result * 31 + filterOptions.hashCode()
    return result
  }

  public override fun equals(
    other: Any?
  ): Boolean {
    if (this === other) return true
    // Because the class is final, this type check matches only VersionFilterState itself.
    if (other !is VersionFilterState) return false
    if (!(enabled == other.enabled)) return false
    if (!(title == other.title)) return false
    if (!(settings == other.settings)) return false
    if (!(running == other.running)) return false
    if (!(compatibilityIssues == other.compatibilityIssues)) return false
    if (!(filterOptions == other.filterOptions)) return false
    return true
  }

  @SerialName("current_version")
  private val currentVersion: String = strings[4]

  companion object {
    private val strings: Array<String> = unpackStrings()

    // Fills the table from two packed, length-prefixed sources.
    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
      // Thirteen slots are filled, first from key 30 with an opening segment of 12 chars, then
      // from key 48 with one of 16.
      val result = arrayOfNulls<String>(13)
      val next = unpackInto(result, 0, "", 12, 30)
      unpackInto(result, next, "", 16, 48)
      return result as Array<String>
    }

    /**
     * After the first segment, each length is read from the char that precedes its segment; the
     * function returns the index after the last slot it filled.
     */
    private fun unpackInto(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        target[index++] = decode(key, toChars(packed.substring(position, position + length)))
        position += length
        if (position >= packed.length) break
        length = packed[position].code
        position++
      }
      return index
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      // A single-char input is XORed with 0x5e first; longer inputs are left as they are.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5e).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key xor a mask picked by index mod 7; at index 0 with key 30 that is
     * 30 xor 37 = 59.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (n in chars.indices) {
        val mask = when (n % 7) {
          0 -> 37
          1 -> 97
          2 -> 48
          3 -> 98
          4 -> 118
          5 -> 53
          else -> 94
        }
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
