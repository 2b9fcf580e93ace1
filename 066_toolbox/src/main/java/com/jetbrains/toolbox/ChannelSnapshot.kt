/*
 * Bundles an optional channel, a Defaults2 config and optional PatchSet details as a value object
 * with structural equality. toString shows all three fields, while describe builds a shorter form
 * from the channel label and config.summary(). Both read a companion string table that the init
 * block decodes once, at class initialization, from two length-prefixed blocks through toKeyChars
 * and decodeString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2

class ChannelSnapshot(val channel: ChannelInfo?, val config: Defaults2, val details: PatchSet?) {
   override fun toString(): String {
      return strings[0] + this.channel + strings[4] + this.config + strings[3] + this.details + ""
   }

   fun describe(): String {
      // With a null channel the safe call yields null, and string concatenation appends the text
      // null instead of throwing; the closing brace is added last.
      return strings[2] + this.channel?.label + strings[5] + this.config.summary() + '}'
   }

   override fun hashCode(): Int {
      // Null fields contribute 0; with channel and details both null and a config hash of 2, the
      // result is (0*31+2)*31+0 = 62.
      var result = if (this.channel != null) this.channel.hashCode() else 0
      result = 31 * result + this.config.hashCode()
      result = 31 * result + if (this.details != null) this.details.hashCode() else 0
      return result
   }

   override fun equals(other: Any?): Boolean {
      if (this === other) {
         return true
      } else if (other !is ChannelSnapshot) {
         return false
      } else {
         // Checks channel, then config, then details with ==, which counts two nulls as equal.
         return if (this.channel != other.channel) false else if (this.config != other.config) false else this.details == other.details
      }
   }

   companion object {
      private val strings = arrayOfNulls<String>(6)

      init {
         // Two encoded blocks, each entry prefixed by its length
         var count = 0
         var encoded = ""
         var length = encoded.length
         // Gives the length of the first block's first chunk; every later length is read from the
         // block's own characters.
         var chunkLength = '\u0014'.code
         var key = 114
         var secondPart = false
         var start = -1
         while (true) {
            start++
            strings[count++] = decodeString(key, toKeyChars(encoded.substring(start, start + chunkLength)))
            start += chunkLength
            if (start < length) {
               chunkLength = encoded[start].code
            } else if (!secondPart) {
               encoded = ""
               length = encoded.length
               chunkLength = '\r'.code
               key = 125
               start = -1
               secondPart = true
            } else {
               break
            }
         }
      }

      private fun toKeyChars(encoded: String): CharArray {
         val chars = encoded.toCharArray()

         if (chars.size < 2) {
            // Only single-character chunks get this extra XOR before the per-position masks are
            // applied.
            chars[0] = (chars[0].code xor 67).toChar()
         }

         return chars
      }

      private fun decodeString(key: Int, chars: CharArray): String {
         val size: Int = chars.size

         for (index in 0 until size) {
            // The mask repeats every seven characters, so index 9 uses the same constant as index
            // 2.
            when (index % 7) {
               0 -> {
                  chars[index] = (chars[index].code xor (key xor 69)).toChar()
               }

               1 -> {
                  chars[index] = (chars[index].code xor (key xor 19)).toChar()
               }

               2 -> {
                  chars[index] = (chars[index].code xor (key xor 123)).toChar()
               }

               3 -> {
                  chars[index] = (chars[index].code xor (key xor 88)).toChar()
               }

               4 -> {
                  chars[index] = (chars[index].code xor (key xor 101)).toChar()
               }

               5 -> {
                  chars[index] = (chars[index].code xor (key xor 77)).toChar()
               }

               else -> {
                  chars[index] = (chars[index].code xor (key xor 67)).toChar()
               }
            }
         }

         return String(chars).intern()
      }
   }
}
