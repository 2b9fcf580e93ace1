/*
 * Holds a name, a url and an enabled flag as an immutable value with structural equality. Its text
 * form joins entries of a companion string table with the three fields. The companion's init fills
 * that table once, when the class is first initialized, by cutting length-prefixed chunks out of
 * two blocks and passing each through toKeyChars and then decodeString.
 */
package com.jetbrains.toolbox

class ArtifactInfo(val name: String, val url: String, isEnabled: Boolean) {
   /**
    * The constructor parameter is copied into a read-only property, so it takes part in equals and
    * hashCode just like name and url.
    */
   val isEnabled: Boolean = isEnabled
   override fun toString(): String {
      return strings[2] + this.name + strings[3] + this.url + strings[4] + this.isEnabled + ""
   }

   /**
    * Combines the fields with multiplier 31 in declaration order; e.g. name "a" (97), url "b" (98)
    * and enabled true give (97*31+98)*31+1 = 96256.
    */
   override fun hashCode(): Int {
      var result = this.name.hashCode()
      result = 31 * result + this.url.hashCode()
      result = 31 * result + if (this.isEnabled) 1 else 0
      return result
   }

   /**
    * Compares name, then url, then isEnabled, and returns false at the first mismatch, matching
    * the fields hashCode uses.
    */
   override fun equals(other: Any?): Boolean {
      if (this === other) {
         return true
      } else if (other !is ArtifactInfo) {
         return false
      } else if (this.name != other.name) {
         return false
      } else if (this.url != other.url) {
         return false
      } else {
         return this.isEnabled == other.isEnabled
      }
   }

   companion object {
      /**
       * The slots stay null until the init block below assigns them in order through count.
       */
      private val strings = arrayOfNulls<String>(5)

      init {
         // Two encoded blocks, each entry prefixed by its length
         var count = 0
         var encoded = ""
         var length = encoded.length
         var chunkLength = '\u0002'.code
         var key = 110
         var secondPart = false
         var start = -1
         while (true) {
            // Because start begins at -1, the first step lands on the first chunk character; later
            // steps skip the length character just read.
            start++
            strings[count++] = decodeString(key, toKeyChars(encoded.substring(start, start + chunkLength)))
            start += chunkLength
            if (start < length) {
               // The character after a chunk holds the next chunk's length as its char code.
               chunkLength = encoded[start].code
            } else if (!secondPart) {
               encoded = ""
               length = encoded.length
               chunkLength = '\b'.code
               key = 48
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
            // Only a single-character chunk gets this extra XOR on its sole character before
            // decodeString runs.
            chars[0] = (chars[0].code xor 107).toChar()
         }

         return chars
      }

      private fun decodeString(key: Int, chars: CharArray): String {
         val size: Int = chars.size

         for (index in 0 until size) {
            // Each character is XORed with key combined with one of seven constants picked by
            // index % 7, so positions 0 and 7 share a mask.
            when (index % 7) {
               0 -> {
                  chars[index] = (chars[index].code xor (key xor 29)).toChar()
               }

               1 -> {
                  chars[index] = (chars[index].code xor (key xor 77)).toChar()
               }

               2 -> {
                  chars[index] = (chars[index].code xor (key xor 125)).toChar()
               }

               3 -> {
                  chars[index] = (chars[index].code xor (key xor 42)).toChar()
               }

               4 -> {
                  chars[index] = (chars[index].code xor (key xor 28)).toChar()
               }

               5 -> {
                  chars[index] = (chars[index].code xor (key xor 13)).toChar()
               }

               else -> {
                  chars[index] = (chars[index].code xor (key xor 107)).toChar()
               }
            }
         }

         return String(chars).intern()
      }
   }
}
