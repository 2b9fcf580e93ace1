/*
 * Reads and writes UpdateLocalApplication as two string elements at index 0 and index 1. serialize
 * leaves the layout to UpdateLocalApplication.write. deserialize reads both strings itself,
 * records each one in a seen bitmask, and hands that mask with both values to
 * UpdateLocalApplication's four-argument constructor. The descriptor names come from the same
 * init-time string table walk as in NamedValueSerializer, here with keys 126 then 97.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Il

@Suppress("UNCHECKED_CAST")
@Deprecated(
   message = "This synthesized declaration should not be used directly",
   replaceWith = ReplaceWith(""),
   level = DeprecationLevel.HIDDEN
)
public final object StringPairSerializer2 : HJ<UpdateLocalApplication> {
   private val strings: Array<String>

   public override val descriptor: GB

   init {
      // Decodes this class's obfuscated string table.
      val table = arrayOfNulls<String>(6)
      var index = 0
      var source = ""
      var length = "".length
      var chunkLength = 7
      var offset = -1
      outer@ while (true) {
         var key = 126
         offset++
         var chunk = source.substring(offset, offset + chunkLength)
         var stage = -1
         while (true) {
            val decoded = decode(key, toKeyedChars(chunk))
            when (stage) {
               0 -> {
                  table[index++] = decoded
                  offset += chunkLength
                  if (offset < length) {
                     chunkLength = source[offset].code
                  } else {
                     break@outer
                  }
               }
               else -> {
                  table[index++] = decoded
                  offset += chunkLength
                  if (offset < length) {
                     chunkLength = source[offset].code
                     continue@outer
                  }
                  source = ""
                  length = "".length
                  chunkLength = 5
                  offset = -1
               }
            }
            key = 97
            offset++
            chunk = source.substring(offset, offset + chunkLength)
            stage = 0
         }
      }
      strings = table as Array<String>
      // The count 2 matches the two a calls that follow, one for each string that deserialize
      // reads.
      val serialDescriptor = H5(strings[2], this, 2)
      serialDescriptor.a(strings[3], false)
      serialDescriptor.a(strings[0], false)
      descriptor = serialDescriptor
   }

   public override fun a(): Array<Gj<*>> {
      // Both elements use the same Il.b entry, listed in index order.
      return arrayOf<Gj<*>>(Il.b, Il.b)
   }

   public override fun deserialize(decoder: Hd): UpdateLocalApplication {
      val stringCache = Guard.getStringCache()
      var seen = 0
      var first: String? = null
      var second: String? = null
      val input: G9 = decoder.e(descriptor)
      // A null cache keeps the regular decoding path; otherwise the element loop is left early.
      run decode@{
         // When input.b() is true, both strings are read in index order and seen becomes
         // Int.MAX_VALUE, so every bit is already set.
         if (input.b()) {
            first = input.i(descriptor, 0)
            second = input.i(descriptor, 1)
            seen = Int.MAX_VALUE
            if (stringCache == null) {
               return@decode
            }
         }
         // Otherwise indices arrive one at a time. -1 ends the loop, 0 fills first and sets bit 0,
         // 1 falls through to read second and set bit 1, and any other index throws bo with that
         // index.
         while (true) {
            val elementIndex = input.b(descriptor)
            when (elementIndex) {
               -1 -> break
               0 -> {
                  first = input.i(descriptor, 0)
                  seen = seen or 1
                  if (stringCache == null) {
                     continue
                  }
               }
               1 -> {}
               else -> throw bo(elementIndex)
            }
            second = input.i(descriptor, 1)
            seen = seen or 2
            if (stringCache != null) {
               break
            }
         }
      }
      input.a(descriptor)
      // A stream giving index 0, then 1, then -1 yields seen 3. One giving only index 1 yields
      // seen 2, and the constructor receives the still-null first along with that mask.
      return UpdateLocalApplication(seen, first, second, null)
   }

   public override fun serialize(encoder: Hf, value: UpdateLocalApplication) {
      val output: Hb = encoder.b(descriptor)
      UpdateLocalApplication.write(value, output, descriptor)
      output.a(descriptor)
   }

   private fun toKeyedChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 0x72).toChar()
      }
      return chars
   }

   /**
    * Same scheme as the other serializers, with its own mask set, and 0x72 applied to
    * single-character chunks.
    */
   private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
         val mask = when (position % 7) {
            0 -> 72
            1 -> 9
            2 -> 45
            3 -> 34
            4 -> 63
            5 -> 103
            else -> 114
         }
         chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
   }
}
