/*
 * When invoked with a string, passes it together with two decoded strings to
 * InteropBootstrap.encodeText and sends the result through the handler's notifications. The
 * companion object decodes three strings once, when the class loads, but only the first two are
 * read here.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativebridge.InteropBootstrap
import kotlin.jvm.internal.Lambda

class MessageSender2(private val handler: ActionHandler) : (String) -> Unit, Lambda<Unit>(1) {

  override fun invoke(s: String) {
    // Argument order matters: strings[1] goes first, strings[0] second and the text last, so
    // swapping them changes what encodeText receives.
    handler.notifications.send(InteropBootstrap.encodeText(strings[1], strings[0], s))
  }

  internal companion object {

    private val strings: Array<String> = decodeTable()

    // Splits the packed table into length-prefixed chunks and decodes each one.
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      // The array has room for three entries, so the packed text must hold exactly that many
      // chunks; index is never checked against the size.
      val table = arrayOfNulls<String>(3)
      var index = 0
      val packed = ""
      val length = packed.length
      var chunkLength = '\u0006'
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(99, toChars(packed.substring(offset, offset + chunkLength.code)))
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
        chars[0] = (chars[0].code xor 0x76).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 91
          1 -> 16
          2 -> 112
          3 -> 42
          4 -> 2
          5 -> 77
          else -> 118
        }
        // For example, at index 6 the else branch gives mask 118, so the character is XORed with
        // 99 xor 118 = 21.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
