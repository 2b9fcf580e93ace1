/*
 * Holds two strings, compares and hashes them by value, and prints them between fixed pieces from
 * a decoded string table. The second constructor builds a pair from a seen mask and nullable
 * values. write emits both fields at element indices 0 and 1. StringPairSerializer calls these two
 * when writing and reading.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs
class StringPair(val first: String, private val second: String) {

   constructor(seen1: Int, first: String?, second: String?, serializationConstructorMarker: Il?) : this(
      if ((seen1 and 1) == 0) throw bn(strings[1]) else first as String,
      if ((seen1 and 2) == 0) throw bn(strings[3]) else second as String
   )

   override fun toString(): String {
      val builder = StringBuilder()
      // The trailing empty append adds nothing to the result.
      return builder.append(strings[7]).append(first).append(strings[8]).append(second).append("").toString()
   }

   override fun hashCode(): Int {
      // Uses the same two fields as equals; for example, hashes 2 and 5 give 2 * 31 + 5 = 67.
      return first.hashCode() * 31 + second.hashCode()
   }

   override fun equals(other: Any?): Boolean {
      if (this !== other) {
         if (other is StringPair) {
            if (first == other.first && second == other.second) {
               return true
            }
         }
         return false
      }
      return true
   }

   companion object {
      private val strings: Array<String>

      @JvmStatic
      fun write(self: StringPair, output: Hd, serialDesc: GD) {
         // The order of these writes fixes the element indices that the serializer reads back.
         output.a(serialDesc, 0, self.first)
         output.a(serialDesc, 1, self.second)
      }

      private fun toChars(s: String): CharArray {
         val chars = s.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1c).toChar()
         }
         return chars
      }

      private fun decode(key: Int, chars: CharArray): String {
         var index = 0
         while (chars.size > index) {
            val mask = when (index % 7) {
               0 -> 127
               1 -> 118
               2 -> 114
               3 -> 84
               4 -> 55
               5 -> 96
               else -> 28
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            index++
         }
         return String(chars).intern()
      }

      init {
         // Decodes the string table from its two encoded blocks.
         val decoded = arrayOfNulls<String>(9)
         var count = 0
         var text = ""
         var length = "".length
         var chunkLength = 6
         var position = -1
         var key = 56
         var lastBlock = false

         while (true) {
            position++
            decoded[count++] = decode(key, toChars(text.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
               chunkLength = text[position].code
               continue
            }
            if (lastBlock) {
               break
            }
            text = ""
            length = "".length
            chunkLength = 9
            position = -1
            key = 46
            lastBlock = true
         }

         strings = decoded as Array<String>
      }
   }
}
