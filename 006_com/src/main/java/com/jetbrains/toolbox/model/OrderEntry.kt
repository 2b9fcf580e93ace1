/*
 * Holds a host, a user and an order value. When serialized, orderValue appears under the key
 * order_value, and host and user default to empty strings when absent. equals and hashCode use all
 * three fields. toString joins the fields with labels from a companion string table, which is
 * built once when the companion initializes. EMPTY is a shared instance built from that table with
 * order value 10000.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OrderEntry(
  private val host: String = "",
  private val user: String = "",
  @SerialName("order_value")
  private val orderValue: Int
) {
  /**
   * Uses table entries 0, 1 and 6 as the text placed before each field.
   */
  override fun toString(): String {
    return "${strings[0]}$host${strings[1]}$user${strings[6]}$orderValue"
  }

  /**
   * Combines the same three fields that equals compares using the 31 multiplier, so equal entries
   * hash alike.
   */
  override fun hashCode(): Int {
    var result = host.hashCode()
    result = 31 * result + user.hashCode()
    result = 31 * result + orderValue.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other is OrderEntry) {
      return host == other.host && user == other.user && orderValue == other.orderValue;
    }
    return false
  }

  companion object {
    /**
     * Must stay above EMPTY, because EMPTY reads entry 9 while the companion initializes.
     */
    private val strings: Array<String> = decodeStrings()

    val EMPTY = OrderEntry("", strings[9], 10000)

    // Builds the encrypted string table: two data blocks, each split into length-prefixed chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // Ten slots. The first block starts with a chunk of '6'.code (54) characters under key 91,
      // and the second block starts with 4 characters under key 46.
      val table = arrayOfNulls<String>(10)
      var i = 0
      var data = ""
      var length = "".length
      var chunk = '6'.code
      var index = -1
      var key = 91
      var second = false
      while (true) {
        index++
        table[i++] = decodeString(key, toXorChars(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = data[index].code
          continue
        }
        if (second) break
        data = ""
        length = "".length
        chunk = 4
        index = -1
        key = 46
        second = true
      }
      return table as Array<String>
    }

    private fun toXorChars(ref: String): CharArray {
      val chars = ref.toCharArray()
      if (chars.size < 2) {
        // Only single-character chunks get this extra XOR with 0xf.
        chars[0] = (chars[0].code xor 0xf).toChar()
      }
      return chars
    }

    /**
     * Each character's mask is base xor the value for its position mod 7. For example, position 0
     * in the first block uses 91 xor 49 = 106.
     */
    private fun decodeString(base: Int, ref: CharArray): String {
      for (i in ref.indices) {
        val bM = when (i % 7) {
          0 -> 49
          1 -> 37
          2 -> 19
          3 -> 34
          4 -> 111
          5 -> 39
          else -> 15
        }
        ref[i] = (ref[i].code xor (base xor bM)).toChar()
      }
      return String(ref).intern()
    }
  }

}
