/*
 * Converts StringPair to and from an element-indexed form with two string elements, index 0 for
 * first and index 1 for second, both read through input.i. Initialization builds a private string
 * table and then the descriptor from entries 3, 0 and 2, which each method passes as serialDesc.
 * serialize delegates the field output to StringPair.write$Self. deserialize collects both strings
 * and a bit mask and leaves the checks to the hidden StringPair constructor.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IX
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju
import c.b.d.Jv

import com.jetbrains.toolbox.BaseSetting

@Deprecated(
   message = "This synthesized declaration should not be used directly",
   replaceWith = ReplaceWith(expression = ""),
   level = DeprecationLevel.HIDDEN
)
object StringPairSerializer : Ju<StringPair> {
   private val stringTable: Array<String>

   override val descriptor: Im

   init {
      // Builds the string table from two packed parts, each a run of length-prefixed chunks.
      val table = arrayOfNulls<String>(6);
      var count: Int = 0;
      var data: String = "";
      var length: Int = "".length;
      var chunkLength: Int = 7;
      var offset: Int = -1;
      var key: Int = 70;
      var secondPart: Boolean = false;
      while (true) {
         offset++;
         // Chunks are length-prefixed: after one chunk, data[offset] holds the next chunk's
         // length, and the offset++ at the loop top steps past it. Both parts begin with length 7
         // but use different keys, 70 and then 103.
         val chunk: String = data.substring(offset, offset + chunkLength);
         table[count++] = decodeString(key, keyChars(chunk));
         offset += chunkLength;
         if (offset < length) {
            chunkLength = data[offset].code;
         } else if (!secondPart) {
            data = "";
            length = "".length;
            chunkLength = 7;
            offset = -1;
            key = 103;
            secondPart = true;
         } else {
            break;
         }
      }
      stringTable = table as Array<String>;

      val generatedDescriptor = JQ(stringTable[3], this, 2);
      generatedDescriptor.a(stringTable[0], false);
      generatedDescriptor.a(stringTable[2], false);
      descriptor = generatedDescriptor;
   }

   override fun b(): Array<H5<*>> {
      return Jv.a(this);
   }

   override fun serialize(encoder: I1, obj: StringPair) {
      val serialDesc: Im = descriptor;
      val output: IX = encoder.b(serialDesc);
      StringPair.`write$Self`(obj, output, serialDesc);
      output.a(serialDesc);
   }

   override fun deserialize(decoder: IZ): StringPair {
      val settings: Array<BaseSetting>? = FeedItem.settings();
      val serialDesc: Im = descriptor;
      var bitMask: Int = 0;
      var first: String? = null;
      var second: String? = null;
      val input: IU = decoder.e(serialDesc);
      var decodeByIndex: Boolean = true;
      // On this path bitMask becomes Int.MAX_VALUE, so the hidden constructor finds both bits set
      // and only its !! checks on the strings remain.
      if (input.b()) {
         first = input.i(serialDesc, 0);
         second = input.i(serialDesc, 1);
         bitMask = Int.MAX_VALUE;
         if (settings != null) {
            decodeByIndex = false;
         }
      }

      if (decodeByIndex) {
         loop@ while (true) {
            val readElementAux: Int = input.b(serialDesc);
            // -1 ends the loop, 0 reads first and sets bit 1, 1 reads second and sets bit 2, and
            // any other index throws bo with that index.
            when (readElementAux) {
               -1 -> break@loop
               0 -> {
                  first = input.i(serialDesc, 0);
                  bitMask = bitMask or 1;
                  if (settings != null) {
                     continue@loop
                  }
               }
               1 -> {
               }
               else -> throw bo(readElementAux)
            }

            second = input.i(serialDesc, 1);
            bitMask = bitMask or 2;
            if (settings == null) {
               break@loop
            }
         }
      }

      input.a(serialDesc);
      // If a pass ends with bitMask 1, the constructor throws bn(stringTable[4]); bitMask 3 lets
      // both strings through.
      return StringPair(bitMask, first, second, null);
   }

   override fun a(): Array<H5<*>> {
      // Two entries, one for each element index, matching the count 2 given to JQ.
      return arrayOf<H5<*>>(J7.b, J7.b);
   }

   private fun keyChars(value: String): CharArray {
      val chars: CharArray = value.toCharArray();
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 94).toChar();
      }

      return chars;
   }

   private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
         val mask: Int = when (index % 7) {
            0 -> 94
            1 -> 75
            2 -> 11
            3 -> 116
            4 -> 95
            5 -> 59
            else -> 94
         }

         chars[index] = (chars[index].code xor (key xor mask)).toChar();
      }

      return String(chars).intern();
   }
}
