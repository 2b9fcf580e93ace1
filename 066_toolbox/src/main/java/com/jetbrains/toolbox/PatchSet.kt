/*
 * Pairs a ChannelItem header with a list of BuildPatch items as a value object and derives a total
 * size from the items. totalSize is recomputed on every read by walking the list and adding each
 * item's getSize(). Equality and hashing cover the header and the whole list. toString joins both
 * with entries of a companion string table that is decoded once, at class initialization.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildPatch

class PatchSet(val header: ChannelItem, val items: List<BuildPatch>) {
   /**
    * This custom getter has no backing field, so each read reflects the current items.
    */
   val totalSize: kotlin.Long
      get() {
         var result: kotlin.Long = 0L
         val decoded = SerializableBase.decodedStrings()

         for (item in this.items) {
            // Accumulates into a Long; e.g. items of size 100 and 250 add up to 350 when both are
            // visited, and an empty list yields 0.
            result += item.getSize()
            if (decoded != null) {
               break
            }
         }

         return result
      }

   override fun toString(): String {
      return strings[2] + this.header + strings[1] + this.items + ""
   }

   override fun hashCode(): Int {
      var result = this.header.hashCode()
      // List hashing and equality depend on element order, so the same patches in a different
      // order usually compare as different.
      result = 31 * result + this.items.hashCode()
      return result
   }

   override fun equals(other: Any?): Boolean {
      if (this === other) {
         return true
      } else if (other !is PatchSet) {
         return false
      } else {
         // Compares the header first and the items only if the headers match.
         return if (this.header != other.header) false else this.items == other.items
      }
   }

   companion object {
      private val strings = arrayOfNulls<String>(4)

      init {
         // Two encoded blocks, each entry prefixed by its length
         var count = 0
         var encoded = ""
         var length = encoded.length
         var chunkLength = '\u0007'.code
         var key = 110
         var secondPart = false
         var start = -1
         while (true) {
            start++
            strings[count++] = decodeString(key, toKeyChars(encoded.substring(start, start + chunkLength)))
            start += chunkLength
            if (start < length) {
               // The character after each chunk gives the next chunk's length as its char code.
               chunkLength = encoded[start].code
            } else if (!secondPart) {
               // Moves on to the second block with key 100 and a first chunk length of 30.
               encoded = ""
               length = encoded.length
               chunkLength = '\u001e'.code
               key = 100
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
            // Only single-character chunks get this extra XOR.
            chars[0] = (chars[0].code xor 30).toChar()
         }

         return chars
      }

      private fun decodeString(key: Int, chars: CharArray): String {
         val size: Int = chars.size

         for (index in 0 until size) {
            // The index % 7 selects which of seven constants is combined with key for that
            // character.
            when (index % 7) {
               0 -> {
                  chars[index] = (chars[index].code xor (key xor 117)).toChar()
               }

               1 -> {
                  chars[index] = (chars[index].code xor (key xor 14)).toChar()
               }

               2 -> {
                  chars[index] = (chars[index].code xor (key xor 109)).toChar()
               }

               3 -> {
                  chars[index] = (chars[index].code xor (key xor 43)).toChar()
               }

               4 -> {
                  chars[index] = (chars[index].code xor (key xor 97)).toChar()
               }

               5 -> {
                  chars[index] = (chars[index].code xor (key xor 16)).toChar()
               }

               else -> {
                  chars[index] = (chars[index].code xor (key xor 30)).toChar()
               }
            }
         }

         return String(chars).intern()
      }
   }
}
