/*
 * Models one boolean flag, enabled, which alone decides equality, the hash code and the text form.
 * The public constructor sets the flag directly and defaults to false. A hidden constructor
 * rebuilds the flag from a bit mask seen1 plus a value. write$Self passes the flag to output at
 * element index 0, the same index whose bit seen1 tests. The companion fills a private string
 * table once, when the class is first used, and toString reads entry 1 of that table.
 */
package com.jetbrains.toolbox.model

import c.b.Ia
import c.b.Ib
import c.b.b.Im
import c.b.c.IX
import c.b.d.J5

import com.jetbrains.toolbox.BaseSetting

@Ib
class FlagSettings(enabled: Boolean = false) {
   var enabled: Boolean

   init {
      this.enabled = enabled;
   }

   @Deprecated(
      message = "This synthesized declaration should not be used directly",
      replaceWith = ReplaceWith(expression = ""),
      level = DeprecationLevel.HIDDEN
   )
   /**
    * Keeps the passed enabled only when bit 0 of seen1 is set and FeedItem.settings() returns
    * non-null; every other path leaves enabled false. Example: seen1 = 2 has bit 0 clear, so
    * enabled ends false whatever value was passed.
    */
   constructor(seen1: Int, @Ia("allow") enabled: Boolean, serializationConstructorMarker: J5?) : this(false) {
      val settings: Array<BaseSetting>? = FeedItem.settings();
      if ((seen1 and 1) != 0) {
         this.enabled = enabled;
         if (settings != null) {
            return;
         }
      }
      this.enabled = false;
   }

   override fun toString(): String {
      return """${stringTable[1]}$enabled""";
   }

   override fun hashCode(): Int {
      // Yields 1 for true and 0 for false, so the two possible values hash differently and equal
      // instances hash alike.
      var hash: Int = if (this.enabled) 1 else 0;
      if (hash != 0) {
         hash = 1;
      }

      return hash;
   }

   override operator fun equals(other: Any?): Boolean {
      if (this === other) {
         return true;
      } else {
         return if (other !is FlagSettings) false else this.enabled == other.enabled;
      }
   }

   companion object {
      private val stringTable: Array<String>

      init {
         // Builds the string table from two packed parts, each a run of length-prefixed chunks.
         val table = arrayOfNulls<String>(4);
         var count: Int = 0;
         var data: String = "";
         var length: Int = "".length;
         var chunkLength: Int = 4;
         var offset: Int = -1;
         var key: Int = 98;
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
               chunkLength = 10;
               offset = -1;
               key = 97;
               secondPart = true;
            } else {
               break;
            }
         }
         stringTable = table as Array<String>;
      }

      @JvmStatic
      fun `write$Self`(self: FlagSettings, output: IX, serialDesc: Im) {
         // The flag is passed on when it is true, or when output.a(serialDesc, 0) returns true;
         // otherwise a false flag is left out.
         if (self.enabled || output.a(serialDesc, 0)) {
            output.a(serialDesc, 0, self.enabled);
         }
      }

      private fun keyChars(value: String): CharArray {
         val chars: CharArray = value.toCharArray();
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 106).toChar();
         }

         return chars;
      }

      private fun decodeString(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            val mask: Int = when (index % 7) {
               0 -> 87
               1 -> 97
               2 -> 80
               3 -> 121
               4 -> 32
               5 -> 28
               else -> 106
            }

            chars[index] = (chars[index].code xor (key xor mask)).toChar();
         }

         return String(chars).intern();
      }
   }
}
