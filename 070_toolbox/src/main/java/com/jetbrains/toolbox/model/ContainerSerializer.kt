/*
 * Converts SessionInfo to and from a seven-element encoded form. Writing opens an output for the
 * descriptor, lets SessionInfo.write emit the fields and closes the output. Reading takes all
 * seven elements in a fixed pass, or loops over the indices the input reports, or does both, and
 * records each element as one bit of a seen mask. The mask and the values then go to the
 * SessionInfo constructor. The descriptor and its element names are built once in init from the
 * decoded string table, so init must finish before any serializer call.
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
import c.b.d.HY
import c.b.d.In

object ContainerSerializer : HL<SessionInfo> {
   private val strings: Array<String>
   override val descriptor: GD

   override fun b(): Array<Gl<*>> {
      return HM.a(this)
   }

   override fun serialize(encoder: Hh, value: SessionInfo) {
      val desc = descriptor
      val output = encoder.b(desc)
      SessionInfo.write(value, output, desc)
      output.a(desc)
   }

   override fun deserialize(decoder: Hf): SessionInfo {
      val desc = descriptor
      val flags = ControlFlags.active()
      // Bit mask of the elements read, where element n sets bit n: reading elements 0, 2 and 6
      // gives 1 or 4 or 0x40 = 0x45.
      var seen = 0
      var pair: StringPair? = null
      var channel: Channel? = null
      var firstText: String? = null
      var secondText: String? = null
      var thirdText: String? = null
      var fourthText: String? = null
      var number = 0L
      val input = decoder.e(desc)
      var finished = false

      // When this branch reads all seven elements in order, seen becomes Int.MAX_VALUE so every
      // bit counts as present; the index loop below still runs afterwards unless control flags are
      // active.
      if (input.b()) {
         pair = input.a(desc, 0, StringPairSerializer)
         channel = input.a(desc, 1, MessageSerializer.instance)
         firstText = input.i(desc, 2)
         secondText = input.i(desc, 3)
         thirdText = input.i(desc, 4)
         fourthText = input.i(desc, 5)
         number = input.f(desc, 6)
         seen = Int.MAX_VALUE
         finished = flags != null
      }

      if (!finished) {
         loop@ while (true) {
            val index = input.b(desc)
            if (index == -1) {
               break
            }
            // Only indices 0 to 6 name an element; any other value except the -1 end marker throws
            // bo carrying that index.
            if (index < 0 || index > 6) {
               throw bo(index)
            }

            // Without control flags, reading an element runs on through the ones after it.
            var element = index
            while (true) {
               when (element) {
                  0 -> {
                     pair = input.a(desc, 0, StringPairSerializer, pair)
                     seen = seen or 1
                  }
                  1 -> {
                     channel = input.a(desc, 1, MessageSerializer.instance, channel)
                     seen = seen or 2
                  }
                  2 -> {
                     firstText = input.i(desc, 2)
                     seen = seen or 4
                  }
                  3 -> {
                     secondText = input.i(desc, 3)
                     seen = seen or 8
                  }
                  4 -> {
                     thirdText = input.i(desc, 4)
                     seen = seen or 0x10
                  }
                  5 -> {
                     fourthText = input.i(desc, 5)
                     seen = seen or 0x20
                  }
                  else -> {
                     // Only index 6 reaches this else branch, since the range check above rejects
                     // everything outside 0 to 6.
                     number = input.f(desc, 6)
                     seen = seen or 0x40
                  }
               }
               // With control flags active, exactly one element is read per reported index and the
               // outer loop fetches the next index.
               if (flags != null) {
                  continue@loop
               }
               if (element == 6) {
                  break@loop
               }
               element++
            }
         }
      }

      input.a(desc)
      // The trailing null fills the constructor's last parameter.
      return SessionInfo(seen, pair, channel, firstText, secondText, thirdText, fourthText, number, null)
   }

   override fun a(): Array<Gl<*>> {
      // Entries follow element order 0 to 6; the first two are the same serializers deserialize
      // uses for the pair and the channel.
      return arrayOf<Gl<*>>(StringPairSerializer, MessageSerializer.instance, In.b, In.b, In.b, In.b, HY.b)
   }

   private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
         // A chunk of one char gets an extra XOR of its only char before decode runs.
         chars[0] = (chars[0].code xor 0x14).toChar()
      }
      return chars
   }

   private fun decode(key: Int, chars: CharArray): String {
      var index = 0
      while (chars.size > index) {
         val mask = when (index % 7) {
            0 -> 91
            1 -> 25
            2 -> 126
            3 -> 63
            4 -> 82
            5 -> 12
            else -> 20
         }
         // Each char is XORed with the key combined with a mask that repeats every seven
         // positions, so chars 0 and 7 share a mask.
         chars[index] = (chars[index].code xor (key xor mask)).toChar()
         index++
      }
      return String(chars).intern()
   }

   init {
      // Decodes the string table from its two encoded blocks.
      val decoded = arrayOfNulls<String>(11)
      var count = 0
      var text = ""
      var length = "".length
      var chunkLength = 7
      var position = -1
      var key = 89
      var lastBlock = false

      while (true) {
         position++
         decoded[count++] = decode(key, toChars(text.substring(position, position + chunkLength)))
         position += chunkLength
         if (position < length) {
            // The char right after each chunk holds the length of the next chunk.
            chunkLength = text[position].code
            continue
         }
         if (lastBlock) {
            break
         }
         // After the first block ends, the loop switches to the second block with its own start
         // length and key, and it stops when that block ends.
         text = ""
         length = "".length
         chunkLength = 4
         position = -1
         key = 92
         lastBlock = true
      }

      strings = decoded as Array<String>
      // The count 7 matches the seven add calls below, two flagged false and five flagged true.
      val builder = H7(strings[8], this, 7)
      builder.a(strings[7], false)
      builder.a(strings[2], false)
      builder.a(strings[5], true)
      builder.a(strings[1], true)
      builder.a(strings[3], true)
      builder.a(strings[6], true)
      builder.a(strings[9], true)
      descriptor = builder
   }
}
