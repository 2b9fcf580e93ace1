/*
 * Writes a fixed Boolean, flag, into an fR under the first string of a table unpacked when the
 * class loads. b forwards to setFlag, which calls a with that key and the flag.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.a.vr

internal class FlagSetter(val flag: Boolean) : vr<fR, Unit> {
   override fun b(p1: fR) {
      this.setFlag(p1)
   }

   fun setFlag(json: fR) {
      json.a(strings[0], flag)
   }

   companion object {
      private val strings: Array<String>

      private fun decode(key: Int, value: CharArray): String {
         var index = 0

         while (true) {
            if (value.size <= index) {
               return String(value).intern()
            }

            val salt: Int
            when (index % 7) {
               0 -> salt = 34
               1 -> salt = 23
               2 -> salt = 13
               3 -> salt = 47
               4 -> salt = 48
               5 -> salt = 74
               else -> salt = 102
            }

            value[index] = (value[index].code xor (key xor salt)).toChar()
            ++index
         }
      }

      // Unpacks the string table
      init {
         val table = Array(2) { "" }
         var count = 0
         val packed = ""
         val packedLength = packed.length
         var chunkLength = 21
         var offset = -1

         while (true) {
            // offset starts at -1, so the first increment lands on 0. After each chunk, offset
            // points at a char whose code is the next chunk's length, and the next offset++ steps
            // past that char.
            offset++
            val chars = packed.substring(offset, offset + chunkLength).toCharArray()
            // A chunk of a single char gets an extra XOR with 0x66 before decode.
            if (chars.size < 2) {
               chars[0] = (chars[0].code xor 0x66).toChar()
            }

            table[count++] = decode(101, chars)
            offset += chunkLength
            if (offset >= packedLength) {
               break
            }

            chunkLength = packed[offset].code
         }

         strings = table
      }
   }
}
