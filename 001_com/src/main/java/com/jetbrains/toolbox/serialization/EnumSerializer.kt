/*
 * Serializes ArchiveType values as their ordinal against an enum descriptor with eight elements.
 * On initialization it fills a string table by running each chunk through decodeChars and then
 * decryptString, and uses entries from that table as the descriptor's serial name and element
 * names. serialize writes obj.ordinal and deserialize uses the decoded index to look up
 * ArchiveType.values(), so descriptor element i always stands for ordinal i.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object EnumSerializer : GeneratedSerializer<ArchiveType> {
   /**
    * Filled once in init; the descriptor reads its names from it by fixed index.
    */
   private val strings: Array<String?>
   override val descriptor: SerialDescriptor

   init {
      // Decodes the string table in two segments, each with its own key.
      val decoded = arrayOfNulls<String>(12)
      var count = 0
      var source = ""
      var length = "".length
      // Length of the first chunk; each later length is read from the character just before its
      // chunk.
      var chunk = '\u0003'.code
      var position = -1
      outer@ while (true) {
         var key = 31
         // Skips the length character so the substring starts at the chunk body.
         position++
         var part = source.substring(position, position + chunk)
         // -1 while the first segment is being read, 0 during the second segment, which ends the
         // outer loop when its last chunk is read.
         var stage = -1
         while (true) {
            val value = decryptString(key, decodeChars(part))
            if (stage == 0) {
               decoded[count++] = value
               position += chunk
               if (position < length) {
                  chunk = source[position].code
               } else {
                  break@outer
               }
            } else {
               decoded[count++] = value
               position += chunk
               if (position < length) {
                  chunk = source[position].code
                  continue@outer
               }
               // Resets source, length, chunk and position so the next pass reads the second
               // segment.
               source = ""
               length = "".length
               chunk = '\u0005'.code
               position = -1
            }
            // The second segment uses a different seed.
            key = 35
            position++
            part = source.substring(position, position + chunk)
            stage = 0
         }
      }
      strings = decoded

      // The elements are added in the order below, so each element index is the ArchiveType
      // ordinal it is encoded as.
      val serialDesc: PluginGeneratedSerialDescriptor = EnumDescriptor(strings[5]!!, 8)
      serialDesc.addElement(strings[9]!!, false)
      serialDesc.addElement(strings[0]!!, false)
      serialDesc.addElement(strings[6]!!, false)
      serialDesc.addElement(strings[7]!!, false)
      serialDesc.addElement(strings[11]!!, false)
      serialDesc.addElement(strings[4]!!, false)
      serialDesc.addElement(strings[2]!!, false)
      serialDesc.addElement(strings[3]!!, false)
      descriptor = serialDesc
   }

   override fun serialize(encoder: Encoder, obj: ArchiveType) {
      encoder.encodeEnum(descriptor, obj.ordinal)
   }

   override fun deserialize(decoder: Decoder): ArchiveType {
      // An index outside values() throws ArrayIndexOutOfBoundsException.
      return ArchiveType.values()[decoder.decodeEnum(descriptor)]
   }

   override fun childSerializers(): Array<KSerializer<*>> {
      return arrayOf<KSerializer<*>>()
   }

   private fun decodeChars(value: String): CharArray {
      val chars = value.toCharArray()
      // Only one-character chunks get this extra xor before decryptString runs.
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 0x23).toChar()
      }
      return chars
   }

   private fun decryptString(seed: Int, chars: CharArray): String {
      var index = 0
      while (index < chars.size) {
         // The mask cycles with period 7, so index 8 uses the same mask as index 1.
         val mask = when (index % 7) {
            0 -> 113
            1 -> 107
            2 -> 40
            3 -> 55
            4 -> 76
            5 -> 84
            else -> 35
         }
         chars[index] = (chars[index].code xor (seed xor mask)).toChar()
         index++
      }
      // intern makes equal decoded strings share one pooled instance.
      return String(chars).intern()
   }
}
