/*
 * Receives a PackageInfo and has the owning ActionHandler turn it into a descriptor. It then sends
 * that descriptor, together with a decoded message name, through the owner's sendMessage.
 * toDescriptor runs before sendMessage, so the send always gets the finished descriptor.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

class ResultHandler2(private val owner: ActionHandler) : (PackageInfo) -> Unit, Lambda<Unit>(1) {

  override fun invoke(info: PackageInfo) {

    // Only strings[1] is used here; strings[0] is decoded but not read in this class.
    owner.sendMessage(strings[1], owner.toDescriptor(info))
  }

  companion object {

    private val strings: Array<String> = decodeTable()

    // Splits the packed table into length-prefixed chunks and decodes each one.
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(2)
      var index = 0
      val packed = ""
      val length = packed.length
      // The first chunk is 2 characters long, from the starting value of chunkLength.
      var chunkLength = '\u0002'
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(60, toChars(packed.substring(offset, offset + chunkLength.code)))
        offset += chunkLength.code
        if (offset >= length) {
          break
        }
        chunkLength = packed[offset]
      }
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A chunk of a single character has its first character flipped with 1 before decode runs.
        chars[0] = (chars[0].code xor 1).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 46
          1 -> 40
          2 -> 62
          3 -> 109
          4 -> 51
          5 -> 22
          else -> 1
        }
        // For example, at index 0 the mask is 46, so the character is XORed with 60 xor 46 = 18.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
