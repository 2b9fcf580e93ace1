/*
 * Pairs an AbstractConnectionTask with a DZ transport as a value object. Equality and hash code
 * depend on both fields, so bindings with the same service and transport collapse into one entry
 * in hash-based sets and maps. toString joins the two fields with labels from a string table
 * decoded once per class from two constant blocks.
 */
package com.jetbrains.toolbox.http

import c.a.DZ

internal class ServiceBinding(val service: AbstractConnectionTask, val transport: DZ) {

   override fun toString(): String {
      val builder: StringBuilder = StringBuilder().append(strings[0]).append(this.service).append(strings[3]).append(this.transport).append("")
      return builder.toString()
   }

   override fun hashCode(): Int {
      // Uses the usual 31-multiplier combination; for example, service hash 2 and transport hash 5
      // give 2*31+5 = 67.
      return this.service.hashCode() * 31 + this.transport.hashCode()
   }

   override fun equals(other: Any?): Boolean {
      if (this === other) {
         return true
      }
      // The is check also rejects null. The fields are compared with ==, so each field's own
      // equals decides.
      if (other is ServiceBinding) {
         if (this.service == other.service && this.transport == other.transport) {
            return true
         }
      }

      return false
   }

   companion object {
      private val strings: Array<String> = decodeStrings()

      // Decodes the obfuscated string table, which is stored in two blocks.
      @Suppress("UNCHECKED_CAST")
      private fun decodeStrings(): Array<String> {
         val result = arrayOfNulls<String>(4)
         var index = 0
         var data = ""
         var length = data.length
         var chunkLength = 26
         var pos = -1
         var key = 27
         var secondBlock = false

         // Reads length-prefixed chunks from the first block with key 27, whose first chunk is 26
         // long. When that block runs out, it switches once to the second block, with key 126 and
         // a first chunk of length 3, and stops when that block runs out too.
         while (true) {
            pos++
            result[index++] = xor(key, toScrambledChars(data.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
               chunkLength = data[pos].code
            } else if (secondBlock) {
               break
            } else {
               data = ""
               length = data.length
               chunkLength = 3
               pos = -1
               key = 126
               secondBlock = true
            }
         }

         return result as Array<String>
      }

      private fun toScrambledChars(value: String): CharArray {
         val chars: CharArray = value.toCharArray()
         // Only a one-char chunk gets an extra XOR with 5.
         if (chars.size < 2) {
            chars[0] = (5 xor chars[0].code).toChar()
         }

         return chars
      }

      private fun xor(key: Int, chars: CharArray): String {
         val length: Int = chars.size
         var index = 0

         while (index < length) {
            val current: Char = chars[index]
            // The mask repeats every 7 positions; for key 27 at index 0 a char is XOR-ed with 27
            // xor 54 = 45.
            val mask: Int = when (index % 7) {
               0 -> 54
               1 -> 87
               2 -> 123
               3 -> 121
               4 -> 75
               5 -> 46
               else -> 5
            }

            chars[index] = (current.code xor (key xor mask)).toChar()
            ++index
         }

         return String(chars).intern()
      }
   }
}
