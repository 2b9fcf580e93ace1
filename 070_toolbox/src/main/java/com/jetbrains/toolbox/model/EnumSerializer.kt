/*
 * Serializes an ActionType as its ordinal and reads it back by indexing ActionType.values(). The
 * descriptor is built in init with four named entries. No child serializers are listed, since the
 * stored value is a plain index.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.H8
import c.b.d.HL
import c.b.d.HM

object EnumSerializer : HL<ActionType> {
   private val strings: Array<String>
   override val descriptor: GD

   override fun b(): Array<Gl<*>> {
      return HM.a(this)
   }

   override fun serialize(encoder: Hh, value: ActionType) {
      // Stored values depend on ordinal, so reordering the ActionType constants changes what
      // already stored numbers mean.
      encoder.b(descriptor, value.ordinal)
   }

   override fun deserialize(decoder: Hf): ActionType {
      // An index below zero or at or past values().size makes this lookup throw
      // ArrayIndexOutOfBoundsException.
      return ActionType.values()[decoder.d(descriptor)]
   }

   override fun a(): Array<Gl<*>> {
      return arrayOf()
   }

   private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 0x6b).toChar()
      }
      return chars
   }

   private fun decode(key: Int, chars: CharArray): String {
      var index = 0
      while (chars.size > index) {
         val mask = when (index % 7) {
            0 -> 60
            1 -> 104
            2 -> 120
            3 -> 101
            4 -> 72
            5 -> 124
            else -> 107
         }
         // Same scheme as the other tables: key XOR a mask that cycles every seven positions, with
         // this object's own masks.
         chars[index] = (chars[index].code xor (key xor mask)).toChar()
         index++
      }
      return String(chars).intern()
   }

   init {
      // Decodes the string table from its two encoded blocks.
      val decoded = arrayOfNulls<String>(8)
      var count = 0
      var text = ""
      var length = "".length
      var chunkLength = 8
      var position = -1
      var key = 114
      var lastBlock = false

      while (true) {
         position++
         decoded[count++] = decode(key, toChars(text.substring(position, position + chunkLength)))
         position += chunkLength
         if (position < length) {
            chunkLength = text[position].code
            continue
         }
         if (lastBlock) {
            break
         }
         text = ""
         length = "".length
         chunkLength = 7
         position = -1
         key = 30
         lastBlock = true
      }

      strings = decoded as Array<String>
      // Unlike the other descriptors, this one is an H8 given the name and the count 4, which
      // matches the four entries added below.
      val builder: H7 = H8(strings[3], 4)
      builder.a(strings[7], false)
      builder.a(strings[2], false)
      builder.a(strings[0], false)
      builder.a(strings[5], false)
      descriptor = builder
   }
}
