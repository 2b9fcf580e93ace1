/*
 * Encodes an OperatingSystem as its ordinal and decodes it back, using a descriptor whose names
 * come from a string table that unpack and unscramble rebuild when the object loads.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H6
import c.b.d.HJ
import c.b.d.HK

object BuildPatchSerializer : HJ<OperatingSystem> {

   /**
    * Declared above init, so the table exists when init reads indices 0, 4, 5 and 2.
    */
   private val strings: Array<String> = decryptStrings()

   override val descriptor: GB

   init {
      val initKeys = strings
      descriptor = H6(initKeys[0], 3).also { it -> it.a(initKeys[4], false)
            it.a(initKeys[5], false)
            it.a(initKeys[2], false) }
   }

   override fun b() = HK.a(this)

   override fun a() = emptyArray<Gj<*>>()

   override fun serialize(encoder : Hf, value : OperatingSystem) {
      encoder.b(descriptor, value.ordinal)
   }

   override fun deserialize(decoder: Hd): OperatingSystem {
      // Numbers outside the range of values() throw ArrayIndexOutOfBoundsException.
      return OperatingSystem.values()[decoder.d(descriptor)]
   }

   private fun toScrambledChars(string: String): CharArray {
      val chars = string.toCharArray()
      if (chars.size < 2) {
         chars[0] = (chars[0].toInt() xor 0x41).toChar()
      }
      return chars
   }

   private fun unscramble(mask: Int, chars: CharArray): String {
      val xorConst = intArrayOf(71, 22, 83, 51, 8, 81, 65)
      for (i in chars.indices) {
         // The key is mask XOR a constant that repeats every 7 chars; mask 114 at position 0 gives
         // 114 xor 71 = 53.
         chars[i] = (chars[i].toInt() xor (mask xor xorConst[i % 7])).toChar()
      }
      return String(chars).intern()
   }

   // Packed data holds scrambled segments; every segment after the first is preceded by its length char
   private fun unpack(data: String, firstLength: Int, mask: Int, out: MutableList<String>) {
      var range = firstLength
      // Starting at -1 makes the increment land on 0 first and later skip each length char: with
      // firstLength 3, chars 0..2 are read and data[3] gives the next length.
      var index = -1
      while (true) {
         index++
         out.add(unscramble(mask, toScrambledChars(data.substring(index, index + range))))
         index += range
         if (index >= data.length) {
            break
         }
         range = data[index].toInt()
      }
   }

   private fun decryptStrings(): Array<String> {
      val table = ArrayList<String>()
      unpack("", 26, 114, table)
      unpack("", 7, 13, table)
      return table.toTypedArray()
   }
}
