/*
 * Converts a seven-element LaunchRecord to and from an encoded form, and init builds the
 * descriptor once from the strings table, which is filled first because it is declared first.
 * deserialize reads element 0 through StringPairSerializer, element 1 through MessageSerializer,
 * elements 2 to 5 with i and element 6 with f, and records each arrival in a bit mask that it
 * passes to LaunchRecord. serialize hands the field writes to LaunchRecord.write$Self.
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
import c.b.d.HW
import c.b.d.Il

object CacheEntrySerializer : HJ<LaunchRecord> {
   private val strings: Array<String> = decodeStrings()
   override val descriptor: GB

   init {
      // The count 7 matches the seven add calls below, one per element in index order, and the
      // seven entries of a().
      val generated = H5(strings[7], this, 7);
      generated.a(strings[10], false)
      generated.a(strings[6], false)
      generated.a(strings[1], true)
      generated.a(strings[2], true)
      generated.a(strings[4], true)
      generated.a(strings[8], true)
      generated.a(strings[3], true)
      this.descriptor = generated
   }

   override fun deserialize(decoder: Hd): LaunchRecord {
      val desc: GB = this.descriptor;
      // Bit k of seen is set once element k is read, so indices 0 to 6 map to 1, 2, 4, 8, 16, 32
      // and 64.
      var seen: Int = 0;
      val marker: String? = FlowMarker.value();
      var input: StringPair? = null;
      var local: JsonMessage? = null;
      var element2: String? = null;
      var element3: String? = null;
      var element4: String? = null;
      var element5: String? = null;
      var element6: Long = 0L;
      val g: G9 = decoder.e(desc);
      var done: Boolean = false;
      if (g.b()) {
         input = g.a(desc, 0, StringPairSerializer) as StringPair;
         local = g.a(desc, 1, MessageSerializer) as JsonMessage;
         element2 = g.i(desc, 2);
         element3 = g.i(desc, 3);
         element4 = g.i(desc, 4);
         element5 = g.i(desc, 5);
         element6 = g.f(desc, 6);
         // Integer.MAX_VALUE has every low bit set, so all seven elements count as present.
         seen = Integer.MAX_VALUE;
         done = marker != null;
      }

      // With a null marker, reading an element falls through to all the following ones and then ends the loop.
      while (!done) {
         val index: Int = g.b(desc);
         when (index) {
            -1 -> break;
            0 -> {
               input = g.a(desc, 0, StringPairSerializer, input) as StringPair;
               seen = seen or 1;
               // With a marker, each index reads exactly one element; indices 0, 6, then -1 leave
               // seen at 1 or 64, which is 65.
               if (marker != null) continue;
            }
            1, 2, 3, 4, 5, 6 -> {
            }
            else -> throw bo(index)
         }
         if (index <= 1) {
            local = g.a(desc, 1, MessageSerializer, local) as JsonMessage;
            seen = seen or 2;
            if (marker != null) continue;
         }
         if (index <= 2) {
            element2 = g.i(desc, 2);
            seen = seen or 4;
            if (marker != null) continue;
         }
         if (index <= 3) {
            element3 = g.i(desc, 3);
            seen = seen or 8;
            if (marker != null) continue;
         }
         if (index <= 4) {
            element4 = g.i(desc, 4);
            seen = seen or 16;
            if (marker != null) continue;
         }
         if (index <= 5) {
            element5 = g.i(desc, 5);
            seen = seen or 32;
            if (marker != null) continue;
         }
         // Index 6 skips every range check above and lands here, and a lower index gets here only
         // when the marker is null.
         element6 = g.f(desc, 6);
         seen = seen or 64;
         if (marker == null) break;
      }

      g.a(desc);
      return LaunchRecord(seen, input, local, element2, element3, element4, element5, element6, null);
   }

   override fun a(): Array<Gj<*>> {
      // Entries follow element order: Il.b at indices 2 to 5, where deserialize calls i, and HW.b
      // at index 6, where it calls f.
      return arrayOf(StringPairSerializer, MessageSerializer as Gj<*>, Il.b as Gj<*>, Il.b as Gj<*>, Il.b as Gj<*>, Il.b as Gj<*>, HW.b as Gj<*>)
   }

   override fun b(): Array<Gj<*>> {
      return HK.a(this)
   }

   override fun serialize(encoder: Hf, value: LaunchRecord) {
      val desc: GB = this.descriptor;
      val output: Hb = encoder.b(desc);
      LaunchRecord.`write$Self`(value, output, desc);
      output.a(desc);
   }

   @Suppress("UNCHECKED_CAST")
   private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(11);
      // The second block starts at the count the first returns, so the two must fill all 11 slots
      // before the unchecked cast.
      val count: Int = decodeBlock("", 7, 27, result, 0);
      decodeBlock("", 7, 76, result, count);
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
         // The char after each string holds the next length: with firstLength 7, the first string
         // is chars 0 to 6, and the char at 7 gives the length of the string starting at 8.
         length = data[position].code;
         position++;
      }
   }

   private fun toXorChars(s: String): CharArray {
      val chars: CharArray = s.toCharArray();
      // Only single-char strings get this extra XOR with 57.
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 57).toChar();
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

         var mask: Int = 9;
         when (index % 7) {
            0 -> {
            }
            1 -> mask = 67;
            2 -> mask = 50;
            3 -> mask = 7;
            4 -> mask = 20;
            5 -> mask = 32;
            else -> mask = 57;
         }

         // Each char is XORed with key xor a mask cycling by index % 7 through 9, 67, 50, 7, 20,
         // 32, 57; for key 27 at index 1 that is 27 xor 67, which is 88.
         chars[index] = (chars[index].code xor (i xor mask)).toChar();
         index++;
      }
   }
}
