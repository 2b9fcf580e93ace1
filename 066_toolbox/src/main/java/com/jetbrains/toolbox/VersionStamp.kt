/*
 * Wraps a Long timestamp as a value whose equality and hashing depend on that number alone;
 * toString prefixes it with one string that is decoded when the companion initializes.
 */
package com.jetbrains.toolbox

class VersionStamp(val timestamp: Long) {
   override fun toString(): String {
      return prefix + this.timestamp + ""
   }

   override fun hashCode(): Int {
      // Long.hashCode XORs the high and low 32 bits, so a timestamp of 5 hashes to 5 and 1L shl 32
      // hashes to 1.
      return this.timestamp.hashCode()
   }

   override fun equals(other: Any?): Boolean {
      if (this === other) {
         return true
      } else if (other !is VersionStamp) {
         return false
      } else {
         return this.timestamp == other.timestamp
      }
   }

   companion object {
      /**
       * Decoded once with key 1 during companion initialization, which happens before any toString
       * call can use it.
       */
      private val prefix = decodeString(1, toKeyChars(""))

      private fun toKeyChars(encoded: String): CharArray {
         val chars = encoded.toCharArray()

         if (chars.size < 2) {
            // The extra XOR applies only to a one-character input.
            chars[0] = (chars[0].code xor 102).toChar()
         }

         return chars
      }

      private fun decodeString(key: Int, chars: CharArray): String {
         val size: Int = chars.size

         for (index in 0 until size) {
            // The seven-step cycle of masks means position 7 reuses the mask of position 0.
            when (index % 7) {
               0 -> {
                  chars[index] = (chars[index].code xor (key xor 77)).toChar()
               }

               1 -> {
                  chars[index] = (chars[index].code xor (key xor 37)).toChar()
               }

               2 -> {
                  chars[index] = (chars[index].code xor (key xor 42)).toChar()
               }

               3 -> {
                  chars[index] = (chars[index].code xor (key xor 40)).toChar()
               }

               4 -> {
                  chars[index] = (chars[index].code xor (key xor 101)).toChar()
               }

               5 -> {
                  chars[index] = (chars[index].code xor (key xor 56)).toChar()
               }

               else -> {
                  chars[index] = (chars[index].code xor (key xor 102)).toChar()
               }
            }
         }

         return String(chars).intern()
      }
   }
}
