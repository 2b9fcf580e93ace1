/*
 * Encodes and decodes StringPair as a two-element structure whose descriptor is built once in init
 * from names in the strings table. deserialize tracks which of the two strings arrived in a bit
 * mask and passes it to the checking StringPair constructor, which rejects a missing field.
 * serialize hands the writes to StringPair.write$Self.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

object StringPairSerializer : HJ<StringPair> {
   private val strings: Array<String> = decodeStrings()
   override val descriptor: GB

   init {
      // The count 2 matches the two add calls below and the two entries of a().
      val generated = H5(strings[4], this, 2);
      generated.a(strings[0], false)
      generated.a(strings[5], false)
      this.descriptor = generated
   }

   override fun deserialize(decoder: Hd): StringPair {
      val desc: GB = this.descriptor;
      val marker: String? = FlowMarker.value();
      // Bit 1 marks first and bit 2 marks second, as the StringPair constructor checks.
      var seen: Int = 0;
      var first: String? = null;
      var second: String? = null;
      val g: G9 = decoder.e(desc);
      var done: Boolean = false;
      if (g.b()) {
         first = g.i(desc, 0);
         second = g.i(desc, 1);
         // Every bit is set, so both fields count as present.
         seen = Integer.MAX_VALUE;
         done = marker != null;
      }

      // With a null marker, reading the first element falls through to the second and then ends the loop.
      while (!done) {
         val index: Int = g.b(desc);
         when (index) {
            -1 -> break;
            0 -> {
               first = g.i(desc, 0);
               seen = seen or 1;
               // With a marker, each index reads one value; indices 1, 0, then -1 read second,
               // then first, and leave seen at 3.
               if (marker != null) continue;
            }
            1 -> {
            }
            else -> throw bo(index)
         }
         // Reached by index 1, or by index 0 when the marker is null; any index outside -1 to 1
         // has already thrown.
         second = g.i(desc, 1);
         seen = seen or 2;
         if (marker == null) break;
      }

      g.a(desc);
      // A string that was never read stays null with its bit clear, so the constructor throws
      // rather than build a partial pair.
      return StringPair(seen, first, second, null);
   }

   override fun a(): Array<Gj<*>> {
      return arrayOf(Il.b as Gj<*>, Il.b as Gj<*>)
   }

   override fun b(): Array<Gj<*>> {
      return HK.a(this)
   }

   override fun serialize(encoder: Hf, value: StringPair) {
      val desc: GB = this.descriptor;
      val output: Hb = encoder.b(desc);
      StringPair.`write$Self`(value, output, desc);
      output.a(desc);
   }

   @Suppress("UNCHECKED_CAST")
   private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(6);
      val count: Int = decodeBlock("", 2, 74, result, 0);
      decodeBlock("", 26, 68, result, count);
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
         // Only single-char strings get this extra XOR with 59.
         chars[0] = (chars[0].code xor 59).toChar();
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
            1 -> mask = 5;
            2 -> mask = 9;
            3 -> mask = 125;
            4 -> mask = 53;
            5 -> mask = 32;
            else -> mask = 59;
         }

         // The mask cycles by index % 7 through 28, 5, 9, 125, 53, 32, 59; for key 74 at index 2
         // the char is XORed with 74 xor 9, which is 67.
         chars[index] = (chars[index].code xor (i xor mask)).toChar();
         index++;
      }
   }
}
