/*
 * Describes a Java runtime at a file path by its major and minor version, vendor, architecture and
 * bitness. It is an internal value object whose equality and hash cover all six fields. The
 * version numbers are private, so outside code sees them only through toString, equals and
 * hashCode. toString interleaves the fields with entries of a companion string table, which the
 * init block decodes once, at class initialization, from two length-prefixed blocks via toKeyChars
 * and decodeString.
 */
package com.jetbrains.toolbox

import java.io.File

internal class JavaRuntimeInfo(val file: File, major: Int, minor: Int, vendor: String, arch: String, bitness: Int) {
   /**
    * Unlike vendor, arch and bitness, the versions have no public getter.
    */
   private val majorVersion: Int = major
   private val minorVersion: Int = minor
   val vendor: String = vendor
   val arch: String = arch
   val bitness: Int = bitness
   override fun toString(): String {
      // Table entries appear out of index order (2, 5, 6, 8, 7, 1) because each one precedes a
      // particular field; reordering the fields means moving the matching entries too.
      return strings[2] +
         this.file +
         strings[5] +
         this.majorVersion +
         strings[6] +
         this.minorVersion +
         strings[8] +
         this.vendor +
         strings[7] +
         this.arch +
         strings[1] +
         this.bitness +
         ""
   }

   /**
    * Int.hashCode is the value itself, so for a file hash f and major version 17 the second step
    * gives 31*f+17, and a minor version of 0 then gives 31*(31*f+17).
    */
   override fun hashCode(): Int {
      var result = this.file.hashCode()
      result = 31 * result + this.majorVersion.hashCode()
      result = 31 * result + this.minorVersion.hashCode()
      result = 31 * result + this.vendor.hashCode()
      result = 31 * result + this.arch.hashCode()
      result = 31 * result + this.bitness.hashCode()
      return result
   }

   /**
    * Compares field by field in declaration order and exits at the first difference; java.io.File
    * equality compares path names, not file contents.
    */
   override fun equals(other: Any?): Boolean {
      if (this === other) {
         return true
      } else if (other !is JavaRuntimeInfo) {
         return false
      } else if (this.file != other.file) {
         return false
      } else if (this.majorVersion != other.majorVersion) {
         return false
      } else if (this.minorVersion != other.minorVersion) {
         return false
      } else if (this.vendor != other.vendor) {
         return false
      } else if (this.arch != other.arch) {
         return false
      } else {
         return this.bitness == other.bitness
      }
   }

   companion object {
      private val strings = arrayOfNulls<String>(9)

      init {
         // Two encoded blocks, each entry prefixed by its length
         var count = 0
         var encoded = ""
         var length = encoded.length
         var chunkLength = '\u0004'.code
         var key = 60
         var secondPart = false
         var start = -1
         while (true) {
            // Moves from -1, or from the length character, onto the first character of the next
            // chunk.
            start++
            strings[count++] = decodeString(key, toKeyChars(encoded.substring(start, start + chunkLength)))
            start += chunkLength
            if (start < length) {
               chunkLength = encoded[start].code
            } else if (!secondPart) {
               encoded = ""
               length = encoded.length
               chunkLength = '\u0007'.code
               key = 19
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
            // This extra XOR applies only when a chunk has exactly one character.
            chars[0] = (chars[0].code xor 126).toChar()
         }

         return chars
      }

      private fun decodeString(key: Int, chars: CharArray): String {
         val size: Int = chars.size

         for (index in 0 until size) {
            // Each character is XORed with key combined with a constant chosen by its position
            // modulo 7.
            when (index % 7) {
               0 -> {
                  chars[index] = (chars[index].code xor (key xor 22)).toChar()
               }

               1 -> {
                  chars[index] = (chars[index].code xor (key xor 95)).toChar()
               }

               2 -> {
                  chars[index] = (chars[index].code xor (key xor 82)).toChar()
               }

               3 -> {
                  chars[index] = (chars[index].code xor (key xor 6)).toChar()
               }

               4 -> {
                  chars[index] = (chars[index].code xor (key xor 75)).toChar()
               }

               5 -> {
                  chars[index] = (chars[index].code xor (key xor 74)).toChar()
               }

               else -> {
                  chars[index] = (chars[index].code xor (key xor 126)).toChar()
               }
            }
         }

         return String(chars).intern()
      }
   }
}
