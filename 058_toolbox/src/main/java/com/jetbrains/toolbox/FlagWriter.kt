/*
 * Writes one boolean flag: invoke forwards to writeFlag, which stores enabled on the target under
 * the second entry of a string table that is built once when the companion loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class FlagWriter(val enabled: Boolean) : Lambda<Unit>(1), (fR) -> Unit {
   override operator fun invoke(target: fR) {
      this.writeFlag(target)
   }

   fun writeFlag(target: fR) {
      target.a(strings[1], this.enabled)
   }

   @Suppress("UNCHECKED_CAST")
   companion object {
      private val strings: Array<String>

      init {
         // Encrypted string table made of length-prefixed chunks
         val table = arrayOfNulls<String>(2)
         var count = 0
         val data = ""
         val length = data.length
         var chunkLength = 2
         var index = -1
         while (true) {
            index++
            table[count++] = decrypt(7, prepare(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= length) {
               break
            }
            chunkLength = data[index].code
         }
         strings = table as Array<String>
      }

      private fun prepare(text: String): CharArray {
         val chars = text.toCharArray()
         // Only a one-character chunk gets this extra XOR with 0x74 on its single char, and longer
         // chunks pass through unchanged.
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x74).toChar()
         }
         return chars
      }

      private fun decrypt(seed: Int, chars: CharArray): String {
         for (i in chars.indices) {
            val mask = when (i % 7) {
               0 -> 33
               1 -> 63
               2 -> 124
               3 -> 85
               4 -> 110
               5 -> 67
               else -> 116
            }
            // Each char is XORed with seed xor a mask chosen by its position mod 7; for example,
            // position 8 gives 8 % 7 = 1, so the mask is 63, and 7 xor 63 = 56 is applied.
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
         }
         return String(chars).intern()
      }
   }
}
