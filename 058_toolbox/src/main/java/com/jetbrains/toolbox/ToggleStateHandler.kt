package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ToggleStateHandler(private val dispatcher: CommandDispatcher) :
  Lambda<Unit>(1),
  Function1<Pair<Boolean, String>, Unit> {
  override fun invoke(p1: Pair<Boolean, String>) = applyResult(p1)

  fun applyResult(result: Pair<Boolean, String>) {
    val flag = result.first
    val s = result.second
    CommandDispatcher.addEntry(
      dispatcher,
      strings[2],
      JsonHelper.createObject(strings[3] to flag, strings[1] to s)
    )
  }
  companion object {
    // Decodes the XOR-encoded string table. It is read from two encoded blocks, each with its
    // own key; every entry after the first of a block is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      // Four slots are filled across both blocks, and last keeps counting across the switch.
      val array = arrayOfNulls<String>(4)
      var last = 0
      var encoded = ""
      var length = encoded.length
      var stride = 36
      var key = 87
      var index = -1
      var secondBlock = false
      while (true) {
        index++
        array[last++] = xorDecode(key, toCharBuffer(encoded.substring(index, index + stride)))
        index += stride
        // If unread characters remain in the current block, the next width is read from the length
        // character and decoding continues in that block.
        if (index < length) {
          stride = encoded.get(index).toInt()
          continue
        }
        // Decoding ends only when the second block runs out.
        if (secondBlock) {
          break
        }
        // Switching blocks resets the index to -1 so the next slice starts at 0. It also loads
        // that block's own first width of 17 and its key of 73.
        secondBlock = true
        encoded = ""
        length = encoded.length
        stride = 17
        key = 73
        index = -1
      }
      array as Array<String>
    }


    private fun toCharBuffer(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // The operands are in swapped order, but XOR gives the same result. Only one-character
        // entries are changed here.
        chars[0] = (108 xor chars[0].toInt()).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask is the current block's key XORed with the value for position modulo 7, so the
        // two blocks produce different masks.
        chars[i] = (chars[i].toInt() xor (key xor intArrayOf(22, 74, 13, 113, 5, 69, 108)[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
