package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ResetValueHandler(private val dispatcher: CommandDispatcher) :
  Lambda<Unit>(1),
  Function1<Unit, Unit> {
  override fun invoke(p1: Unit) = resetValue(p1)

  fun resetValue(value: Unit) {
    // A new object is built on every call, so entries added by repeated calls do not share one
    // instance.
    CommandDispatcher.addEntry(dispatcher, strings[0], JsonHelper.buildObject())
  }
  companion object {
    // Decodes the XOR-encoded string table; each entry after the first is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val array = arrayOfNulls<String>(2)
      var last = 0
      val encoded = ""
      val length = encoded.length
      // The first entry is 13 characters wide. A later entry's width is read from the length
      // character before it.
      var stride = 13
      var index = -1
      while (true) {
        index++
        array[last++] = xorDecode(76, toCharBuffer(encoded.substring(index, index + stride)))
        index += stride
        if (index >= length) {
          break
        }
        // The length character's code becomes the width of the next slice.
        stride = encoded.get(index).toInt()
      }
      array as Array<String>
    }


    private fun toCharBuffer(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only a one-character entry gets the extra XOR with 6.
        chars[0] = (chars[0].toInt() xor 6).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask at each position is key 76 XORed with the seven-value table indexed by position
        // modulo 7.
        chars[i] = (chars[i].toInt() xor (key xor intArrayOf(38, 3, 54, 15, 59, 108, 6)[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
