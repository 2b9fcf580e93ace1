/*
 * Converts ShellScriptSettings to and from an element-indexed form with two elements: index 0,
 * read through input.a, and index 1, a nullable string read through input.b. Initialization first
 * builds a private string table, then a descriptor from table entries 1, 5 and 4, which every
 * method passes along as serialDesc. serialize delegates the field output to
 * ShellScriptSettings.writeSelf. deserialize collects the fields into locals and a bit mask and
 * hands them to a ShellScriptSettings constructor.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.a.Ii
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IX
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Jo
import c.b.d.Ju
import c.b.d.Jv

import com.jetbrains.toolbox.BaseSetting

@Deprecated(
   message = "This synthesized declaration should not be used directly",
   replaceWith = ReplaceWith(expression = ""),
   level = DeprecationLevel.HIDDEN
)
object ShellScriptSettingsSerializer : Ju<ShellScriptSettings> {
   private val stringTable: Array<String>

   override val descriptor: Im

   init {
      // Builds the string table from two packed parts, each a run of length-prefixed chunks.
      val table = arrayOfNulls<String>(6);
      var count: Int = 0;
      var data: String = "";
      var length: Int = "".length;
      var chunkLength: Int = 5;
      var offset: Int = -1;
      var key: Int = 95;
      var secondPart: Boolean = false;
      // offset starts at -1 and is bumped before each substring, so the first chunk starts at 0.
      // After a chunk, the char at offset gives the next chunk's length, and the next bump skips
      // it. Example: with chunkLength 5 the chunk is data[0, 5), data[5] holds the next length,
      // and the next chunk starts at 6.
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
            chunkLength = 8;
            offset = -1;
            key = 111;
            secondPart = true;
         } else {
            break;
         }
      }
      stringTable = table as Array<String>;

      // The element count 2 matches the two a calls below and the indices 0 and 1 handled in
      // deserialize.
      val generatedDescriptor = JQ(stringTable[1], this, 2);
      generatedDescriptor.a(stringTable[5], true);
      generatedDescriptor.a(stringTable[4], true);
      descriptor = generatedDescriptor;
   }

   override fun b(): Array<H5<*>> {
      return Jv.a(this);
   }

   override fun serialize(encoder: I1, obj: ShellScriptSettings) {
      val serialDesc: Im = descriptor;
      val output: IX = encoder.b(serialDesc);
      ShellScriptSettings.writeSelf(obj, output, serialDesc);
      output.a(serialDesc);
   }

   override fun deserialize(decoder: IZ): ShellScriptSettings {
      val settings: Array<BaseSetting>? = FeedItem.settings();
      val serialDesc: Im = descriptor;
      var bitMask: Int = 0;
      var isTransient: Boolean = false;
      var value: String? = null;
      val input: IU = decoder.e(serialDesc);
      var decodeByIndex: Boolean = true;
      // When input.b() is true, both elements are read in index order and bitMask becomes
      // Int.MAX_VALUE, setting every bit; the index loop is then skipped only if
      // FeedItem.settings() returned non-null.
      if (input.b()) {
         isTransient = input.a(serialDesc, 0);
         value = input.b(serialDesc, 1, J7.b) as String?;
         bitMask = Int.MAX_VALUE;
         if (settings != null) {
            decodeByIndex = false;
         }
      }

      if (decodeByIndex) {
         loop@ while (true) {
            val index: Int = input.b(serialDesc);
            // Each index sets its own bit: 0 sets 1 and 1 sets 2, so reading index 0, then 1, then
            // -1 leaves bitMask 3. Any index other than -1, 0 or 1 throws bo(index).
            when (index) {
               -1 -> break@loop
               0 -> {
                  isTransient = input.a(serialDesc, 0);
                  bitMask = bitMask or 1;
                  if (settings != null) {
                     continue@loop
                  }
               }
               1 -> {
               }
               else -> throw bo(index)
            }

            value = input.b(serialDesc, 1, J7.b, value) as String?;
            bitMask = bitMask or 2;
            if (settings == null) {
               break@loop
            }
         }
      }

      input.a(serialDesc);
      return ShellScriptSettings(bitMask, isTransient, value, null);
   }

   override fun a(): Array<H5<*>> {
      return arrayOf<H5<*>>(Jo.b, Ii.a(J7.b));
   }

   private fun keyChars(value: String): CharArray {
      val chars: CharArray = value.toCharArray();
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 53).toChar();
      }

      return chars;
   }

   private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
         // The mask cycles every seven chars and is combined with key before the XOR; for example,
         // index 9 uses 9 % 7 = 2, which gives mask 98.
         val mask: Int = when (index % 7) {
            0 -> 97
            1 -> 18
            2 -> 98
            3 -> 109
            4 -> 126
            5 -> 84
            else -> 53
         }

         chars[index] = (chars[index].code xor (key xor mask)).toChar();
      }

      return String(chars).intern();
   }
}
