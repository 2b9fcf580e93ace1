/*
 * Holds two non-null strings with value equality, plus a constructor that checks a presence mask
 * before it accepts decoded values. StringPairSerializer builds instances through that constructor
 * and writes them through write$Self, with index 0 for first and index 1 for second.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
class StringPair {
   val first: String
   val second: String

   constructor(first: String, second: String) {
      this.first = first;
      this.second = second;
   }

   constructor(seen: Int, first: String?, second: String?, serializationConstructorMarker: Ij?) {
      // Bit 1 guards first and bit 2 guards second, and first is checked first. Seen 0 or 2 throws
      // with strings[7], seen 1 throws with strings[2], and seen 3 or Integer.MAX_VALUE passes.
      if ((seen and 1) == 0) {
         throw bn(Companion.strings[7]);
      } else {
         // A set bit with a null value still fails, since !! throws NullPointerException.
         this.first = first!!;
         if ((seen and 2) != 0) {
            this.second = second!!;
         } else {
            throw bn(Companion.strings[2]);
         }
      }
   }

   override fun toString(): String {
      return "${Companion.strings[6]}${this.first}${Companion.strings[8]}${this.second}";
   }

   override fun hashCode(): Int {
      // Weights first by 31 so that swapping the two values normally changes the hash, and it
      // agrees with equals, which compares both fields.
      return 31 * this.first.hashCode() + this.second.hashCode();
   }

   override fun equals(other: Any?): Boolean {
      // The same reference returns true at once; otherwise other must be a StringPair whose first
      // and second both compare equal.
      if (this !== other) {
         if (other is StringPair) {
            val pair: StringPair = other as StringPair;
            if ((this.first == (other as StringPair).first) && this.second == pair.second) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   companion object {
      private val strings: Array<String> = decodeStrings()

      @JvmStatic
      fun `write$Self`(self: StringPair, output: Hb, serialDesc: GB) {
         output.a(serialDesc, 0, self.first);
         output.a(serialDesc, 1, self.second);
      }

      @Suppress("UNCHECKED_CAST")
      private fun decodeStrings(): Array<String> {
         val result = arrayOfNulls<String>(9);
         val count: Int = decodeBlock("", 6, 17, result, 0);
         decodeBlock("", 2, 30, result, count);
         return result as Array<String>;
      }

      // A block holds its strings one after another; every string after the first is preceded by a char giving its length.
      private fun decodeBlock(data: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
         var count: Int = start;
         var position: Int = 0;
         var length: Int = firstLength;
         while (true) {
            into[count++] = decodeString(key, toXorChars(data.substring(position, position + length)));
            position += length;
            if (position >= data.length) {
               return count;
            }
            length = data[position].code;
            position++;
         }
      }

      private fun toXorChars(s: String): CharArray {
         val chars: CharArray = s.toCharArray();
         if (chars.size < 2) {
            // Only single-char strings get this extra XOR with 96.
            chars[0] = (chars[0].code xor 96).toChar();
         }

         return chars;
      }

      private fun decodeString(i: Int, chars: CharArray): String {
         val length: Int = chars.size;
         var index: Int = 0;

         while (true) {
            if (length <= index) {
               return String(chars).intern();
            }

            var mask: Int = 28;
            when (index % 7) {
               0 -> {
               }
               1 -> mask = 64;
               2 -> mask = 126;
               3 -> mask = 95;
               4 -> mask = 57;
               5 -> mask = 65;
               else -> mask = 96;
            }

            // The mask cycles by index % 7 through 28, 64, 126, 95, 57, 65, 96; for key 17 at
            // index 0 each char is XORed with 17 xor 28, which is 13.
            chars[index] = (chars[index].code xor (i xor mask)).toChar();
            index++;
         }
      }
   }
}
