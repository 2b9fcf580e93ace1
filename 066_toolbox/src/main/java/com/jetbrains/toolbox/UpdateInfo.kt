/*
 * Carries a ResultCode build together with an optional version string and an ItemLink of patches.
 * Defaults let callers pass only build. Its companion decodes a three-entry string table once, at
 * class initialization, from a single length-prefixed block, using key 2 for every entry.
 */
package com.jetbrains.toolbox

/**
 * Without explicit arguments, version is the empty string and patches is ItemLink.NO_PATCHES.
 */
class UpdateInfo(
   val build: ResultCode,
   val version: String = "",
   val patches: ItemLink = ItemLink.NO_PATCHES,
   integratedSuccessfully: Boolean = true
) {
   companion object {
      private val strings = arrayOfNulls<String>(3)

      init {
         // Encoded block, each entry prefixed by its length
         var count = 0
         val encoded = ""
         val length = encoded.length
         var chunkLength = '\u0007'.code
         var start = -1
         while (true) {
            // Steps onto the first character of the next chunk, skipping its length character
            // after the first pass.
            start++
            strings[count++] = decodeString(2, toKeyChars(encoded.substring(start, start + chunkLength)))
            start += chunkLength
            // Unlike the two-block tables in the other classes, this loop ends as soon as its only
            // block is used up.
            if (start >= length) {
               break
            }
            chunkLength = encoded[start].code
         }
      }

      private fun toKeyChars(encoded: String): CharArray {
         val chars = encoded.toCharArray()

         if (chars.size < 2) {
            // This XOR runs only when a chunk has a single character.
            chars[0] = (chars[0].code xor 9).toChar()
         }

         return chars
      }

      private fun decodeString(key: Int, chars: CharArray): String {
         val size: Int = chars.size

         for (index in 0 until size) {
            // Each character is XORed with 2 combined with a constant picked by index % 7.
            when (index % 7) {
               0 -> {
                  chars[index] = (chars[index].code xor (key xor 25)).toChar()
               }

               1 -> {
                  chars[index] = (chars[index].code xor (key xor 42)).toChar()
               }

               2 -> {
                  chars[index] = (chars[index].code xor (key xor 76)).toChar()
               }

               3 -> {
                  chars[index] = (chars[index].code xor (key xor 14)).toChar()
               }

               4 -> {
                  chars[index] = (chars[index].code xor (key xor 120)).toChar()
               }

               5 -> {
                  chars[index] = (chars[index].code xor (key xor 59)).toChar()
               }

               else -> {
                  chars[index] = (chars[index].code xor (key xor 9)).toChar()
               }
            }
         }

         return String(chars).intern()
      }
   }
}
