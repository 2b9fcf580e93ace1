/*
 * Serializable named position whose ordering, equality and hash rest on the order value alone,
 * while the name appears only in toString after a prefix from a string table. The companion builds
 * that table once by splitting two encoded blocks into segments and XOR-ing each character with a
 * key that cycles every seven positions.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelOrder(val name: String, @SerialName("order_value") val order: Int) : Comparable<ChannelOrder> {
  val isPositive get() = order > 0

  override fun compareTo(other: ChannelOrder): Int {
    return order - other.order
  }

  /**
   * Name is ignored, so two instances with equal order but different names are equal and collide
   * as map keys.
   */
  override fun equals(other: Any?): Boolean = other is ChannelOrder && order == other.order

  override fun hashCode(): Int = order.hashCode()

  override fun toString(): String {
    return strings[6] + name
  }

  @Suppress("unused")
  companion object {
    private val strings: Array<String> = buildStringTable()

    val empty = ChannelOrder("", Int.MAX_VALUE)

    // Decodes both encoded blocks into one string table
    private fun buildStringTable(): Array<String> {
      val table = ArrayList<String>(8)
      decodeSegments("", 10, 84, table)
      decodeSegments("", 14, 29, table)
      return table.toTypedArray()
    }

    // Each block holds segments; every segment after the first is prefixed by its length as one char
    private fun decodeSegments(data: String, firstLength: Int, xorWord: Int, into: MutableList<String>) {
      var length = firstLength
      var pos = 0
      while (true) {
        into.add(data.substring(pos, pos + length).toCharArray().xorChars().decryptString(xorWord))
        pos += length
        if (pos >= data.length) return
        // The next segment length is the code of this single char, so a later segment can be at
        // most 65535 chars long.
        length = data[pos].code
        pos++
      }
    }

    private fun CharArray.xorChars(): CharArray {
      if (this.size < 2) {
        this[0] = (this[0].code xor 0x51).toChar()
      }
      return this
    }

    private fun CharArray.decryptString(xorWord: Int): String {
      for (index in this.indices) {
        // The key repeats with period 7: index 8 gives 8 % 7 = 1, so that char is XOR-ed with 115
        // xor xorWord.
        val keyIndex = (index % 7).getXorForWord(xorWord)
        this[index] = (this[index].code xor keyIndex).toChar()
      }
      return String(this).intern()
    }

    private fun Int.getXorForWord(xorWord: Int): Int {
      return when (this) {
        0 -> 15 xor xorWord
        1 -> 115 xor xorWord
        2 -> 96 xor xorWord
        3 -> 48 xor xorWord
        4 -> 90 xor xorWord
        5 -> 127 xor xorWord
        else -> 81 xor xorWord
      }
    }
  }
}
