/*
 * Holds two non-null strings, first and second, which equals compares by value and hashCode
 * combines. The public constructor takes both strings directly. The hidden constructor takes a bit
 * mask seen1 and throws bn unless both bit 0 and bit 1 are set. write$Self always passes both
 * values to output, first at index 0 and second at index 1. toString builds its text from entries
 * 3 and 2 of a private string table, which the companion fills once.
 */
package com.jetbrains.toolbox.model

import c.b.Ib
import c.b.b.Im
import c.b.bn
import c.b.c.IX
import c.b.d.J5

@Ib
class StringPair {
   private val first: String
   private val second: String

   constructor(first: String, second: String) {
      this.first = first;
      this.second = second;
   }

   @Deprecated(
      message = "This synthesized declaration should not be used directly",
      replaceWith = ReplaceWith(expression = ""),
      level = DeprecationLevel.HIDDEN
   )
   /**
    * Example: seen1 = 1 assigns first and then throws bn(stringTable[4]) because bit 1 is clear.
    * seen1 = 3 passes both checks, but a null first or second still fails at !!.
    */
   constructor(seen1: Int, first: String?, second: String?, serializationConstructorMarker: J5?) {
      if ((seen1 and 1) == 0) {
         throw bn(stringTable[8]);
      }
      this.first = first!!;
      if ((seen1 and 2) == 0) {
         throw bn(stringTable[4]);
      }
      this.second = second!!;
   }

   override fun toString(): String {
      return """${stringTable[3]}$first${stringTable[2]}$second"""
   }

   override fun hashCode(): Int {
      // Example: first "a" and second "b" give 97 * 31 + 98 = 3105, while swapping them gives 98 *
      // 31 + 97 = 3135, so order matters.
      return this.first.hashCode() * 31 + this.second.hashCode();
   }

   override operator fun equals(other: Any?): Boolean {
      if (this === other) {
         return true;
      } else if (other !is StringPair) {
         return false;
      } else {
         return this.first == other.first && this.second == other.second;
      }
   }

   companion object {
      private val stringTable: Array<String>

      init {
         // Builds the string table from two packed parts, each a run of length-prefixed chunks.
         val table = arrayOfNulls<String>(9);
         var count: Int = 0;
         var data: String = "";
         var length: Int = "".length;
         var chunkLength: Int = 10;
         var offset: Int = -1;
         var key: Int = 50;
         var secondPart: Boolean = false;
         while (true) {
            offset++;
            val chunk: String = data.substring(offset, offset + chunkLength);
            table[count++] = decodeString(key, keyChars(chunk));
            offset += chunkLength;
            if (offset < length) {
               chunkLength = data[offset].code;
            } else if (!secondPart) {
               data = "";
               length = "".length;
               chunkLength = 4;
               offset = -1;
               key = 86;
               secondPart = true;
            } else {
               break;
            }
         }
         stringTable = table as Array<String>;
      }

      @JvmStatic
      fun `write$Self`(self: StringPair, output: IX, serialDesc: Im) {
         output.a(serialDesc, 0, self.first);
         output.a(serialDesc, 1, self.second);
      }

      private fun keyChars(value: String): CharArray {
         val chars: CharArray = value.toCharArray();
         // A chunk of a single char is XORed with 99 once more before decodeString runs.
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 99).toChar();
         }

         return chars;
      }

      private fun decodeString(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            val mask: Int = when (index % 7) {
               0 -> 23
               1 -> 86
               2 -> 42
               3 -> 53
               4 -> 10
               5 -> 46
               else -> 99
            }

            chars[index] = (chars[index].code xor (key xor mask)).toChar();
         }

         return String(chars).intern();
      }
   }
}
