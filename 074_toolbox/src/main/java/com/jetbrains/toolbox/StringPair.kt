/*
 * Holds an immutable name/value pair with equality and hashing on both fields, plus a shared EMPTY
 * instance whose name, like toString's text, comes from a five-slot table the companion fills once
 * by splitting packed text and XOR-decoding each segment.
 */
package com.jetbrains.toolbox

class StringPair(
  val name: String,
  val value: String
) {
  override fun toString(): String {
    return "" + strings[1] + name + strings[3] + value + ""
  }

  override fun hashCode(): Int {
    return name.hashCode() * 31 + value.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    return this === other || other is StringPair && name == other.name && value == other.value
  }

  companion object {
    // Two packed tables, each decoded with its own key; every segment after the first is prefixed by its length.
    private val strings: Array<String?> = arrayOfNulls<String>(5).also { result: Array<String?> ->
      val next: Int = unpack(result, 0, "", 4, 8)
      unpack(result, next, "", 10, 108)
    }

    @JvmStatic
    val EMPTY: StringPair = StringPair(strings[2]!!, "")

    /**
     * The first segment is firstLength chars, and the char after each segment gives the next one's
     * length; for example, lengths 4 then 4 read chars 0-3, take char 4 as a length, read 5-8 and
     * stop at 9. Returns the next free slot so the second call continues filling.
     */
    private fun unpack(result: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      var count: Int = start
      var length: Int = firstLength
      var offset: Int = 0
      while (true) {
        result[count++] = decrypt(key, packed.substring(offset, offset + length))
        offset += length
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    private fun decrypt(key: Int, segment: String): String {
      val chars: CharArray = segment.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x4e).toChar()
      var i: Int = 0
      while (i < chars.size) {
        // Each char is XORed with key XOR this position-mod-7 mask, so running the loop twice
        // restores the input.
        val mask: Int = when (i % 7) {
          0 -> 123
          1 -> 49
          2 -> 68
          3 -> 8
          4 -> 78
          5 -> 109
          else -> 78
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
        i++
      }
      return String(chars).intern()
    }
  }
}
