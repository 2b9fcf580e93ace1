/*
 * Converts StringPair to and from a two-element form. serialize delegates field writing to
 * StringPair.write between opening and closing an output. deserialize reads elements 0 and 1,
 * either in a fixed pass or by index, and tracks them in a seen mask. The presence check is left
 * to the StringPair constructor, which throws when a bit is missing. The descriptor and its two
 * element names are built once in init.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.In

object StringPairSerializer : HL<StringPair> {
   private val strings: Array<String>
   override val descriptor: GD

   override fun b(): Array<Gl<*>> {
      return HM.a(this)
   }

   override fun serialize(encoder: Hh, value: StringPair) {
      val desc = descriptor
      val output = encoder.b(desc)
      StringPair.write(value, output, desc)
      output.a(desc)
   }

   override fun deserialize(decoder: Hf): StringPair {
      val flags = ControlFlags.active()
      val desc = descriptor
      // Bit 1 marks first and bit 2 marks second; a read of only index 1 leaves seen at 2, which
      // the constructor rejects because bit 1 is missing.
      var seen = 0
      var first: String? = null
      var second: String? = null
      val input = decoder.e(desc)
      var finished = false

      if (input.b()) {
         first = input.i(desc, 0)
         second = input.i(desc, 1)
         // Int.MAX_VALUE sets both bits at once, so the constructor's checks pass.
         seen = Int.MAX_VALUE
         finished = flags != null
      }

      if (!finished) {
         loop@ while (true) {
            val index = input.b(desc)
            if (index == -1) {
               break
            }
            // Any index other than -1, 0 or 1 throws bo carrying that index.
            if (index != 0 && index != 1) {
               throw bo(index)
            }

            // Without control flags, reading the first element runs on into the second.
            var element = index
            while (true) {
               if (element == 0) {
                  first = input.i(desc, 0)
                  seen = seen or 1
               } else {
                  second = input.i(desc, 1)
                  seen = seen or 2
               }
               // With control flags active, one element is read per reported index and the outer
               // loop asks for the next index.
               if (flags != null) {
                  continue@loop
               }
               if (element == 1) {
                  break@loop
               }
               element++
            }
         }
      }

      input.a(desc)
      // The null goes to the constructor's last parameter.
      return StringPair(seen, first, second, null)
   }

   override fun a(): Array<Gl<*>> {
      // One entry per element, in index order 0 and 1.
      return arrayOf<Gl<*>>(In.b, In.b)
   }

   private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 0x19).toChar()
      }
      return chars
   }

   private fun decode(key: Int, chars: CharArray): String {
      var index = 0
      while (chars.size > index) {
         val mask = when (index % 7) {
            0 -> 36
            1 -> 44
            2 -> 44
            3 -> 86
            4 -> 32
            5 -> 114
            else -> 25
         }
         chars[index] = (chars[index].code xor (key xor mask)).toChar()
         index++
      }
      return String(chars).intern()
   }

   init {
      // Decodes the string table from its two encoded blocks.
      val decoded = arrayOfNulls<String>(6)
      var count = 0
      var text = ""
      var length = "".length
      var chunkLength = 26
      var position = -1
      var key = 124
      var lastBlock = false

      while (true) {
         position++
         decoded[count++] = decode(key, toChars(text.substring(position, position + chunkLength)))
         position += chunkLength
         if (position < length) {
            // The char after each chunk gives the next chunk's length; when none is left, the
            // second block with key 117 follows.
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
         key = 117
         lastBlock = true
      }

      strings = decoded as Array<String>
      // The count 2 matches the two add calls and the two bits used in the seen mask.
      val builder = H7(strings[0], this, 2)
      builder.a(strings[1], false)
      builder.a(strings[4], false)
      descriptor = builder
   }
}
