/*
 * Acts as a string callback: when trimmer.b accepts the input, it runs the stored no-argument
 * callback and then passes a stored prefix joined with the input to VX.j.c. The prefix comes from
 * a companion array that is decoded once, on first use of the companion.
 */
package com.jetbrains.toolbox

import org.tinylog.b.VX

private class BlankStringLogger(
  private val trimmer: Regex,
  private val callback: () -> Unit,
  ) : (String) -> Unit {
    override fun invoke(p1: String) = logNonBlank(p1)
    fun logNonBlank(s: String) {
        val e = messages
        // The callback runs before the message is passed on, so its effects come first.
        if(trimmer.b(s)) {
            callback()
            VX.j.c(e[0] + s)
        }
    }

   private companion object {
      // Stored as length-prefixed chunks, each one decoded on its own
      val messages: Array<String?> = arrayOfNulls<String>(2).also { result ->
         var count = 0
         val packed = ""
         val length = packed.length
         var chunkLength = '-'.code
         var offset = -1
         while(true) {
            offset++
            result[count++] = decodeText(51, prepareChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if(offset >= length) {
               break
            }
            chunkLength = packed[offset].code
         }
      }

      private fun prepareChars(text: String): CharArray {
         val chars: CharArray = text.toCharArray()
         val size: Int = chars.size
         if(size < 2) {
            // Only single-character chunks get this extra XOR with 61 before decodeText runs.
            chars[0] = (chars[0].code xor 61).toChar()
         }

         return chars
      }

      // Reverses the per-position XOR mask applied to stored strings
      private fun decodeText(key: Int, chars: CharArray): String {
         val length: Int = chars.size
         var index: Int = 0

         while(true) {
            if(length <= index) {
               return String(chars).intern()
            }

            val mask: Int = when(index % 7) {
               0 -> 51
               1 -> 23
               2 -> 38
               3 -> 112
               4 -> 83
               5 -> 103
               else -> 61
            }
            // The mask repeats every seven positions. Index 8 gives 8 % 7 = 1 and mask 23, so that
            // char is XORed with 51 xor 23 = 36.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            ++index
         }
      }
   }
}
