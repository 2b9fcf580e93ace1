/*
 * Serialises NamedFlag with kotlinx.serialization as a two-element structure: a String at index 0
 * and a Boolean at index 1. serialize opens a structure, lets NamedFlag.write emit the fields and
 * then closes it. deserialize reads the elements either in fixed order or by index, records which
 * ones appeared in a bitmask, and passes the mask to the NamedFlag constructor. The descriptor's
 * serial name and element names come from a strings table, which init decodes before it builds the
 * descriptor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
   message = "This synthesized declaration should not be used directly",
   replaceWith = ReplaceWith(""),
   level = DeprecationLevel.HIDDEN
)
object ItemSettingsSerializer : GeneratedSerializer<NamedFlag> {
   private val strings: Array<String>
   override val descriptor: SerialDescriptor

   override fun childSerializers(): Array<KSerializer<*>> {
      // The order must match the descriptor's element indices: the String first, then the Boolean.
      return arrayOf(String.serializer(), Boolean.serializer())
   }

   override fun serialize(encoder: Encoder, value: NamedFlag) {
      val serialDesc: SerialDescriptor = this.descriptor
      val output: CompositeEncoder = encoder.beginStructure(serialDesc)
      NamedFlag.write(value, output, serialDesc)
      output.endStructure(serialDesc)
   }

   override fun deserialize(decoder: Decoder): NamedFlag {
      val serialDesc: SerialDescriptor = this.descriptor
      // Bit 0 marks the name as seen and bit 1 marks the flag; for example, input with only the
      // name gives seen1 = 1.
      var seen1: Int = 0
      var name: String? = null
      var flag: Boolean = false
      val input: CompositeDecoder = decoder.beginStructure(serialDesc)
      // When the format promises every element in order, both are read directly and seen1 becomes
      // Int.MAX_VALUE, so every presence bit is set.
      if (input.decodeSequentially()) {
         name = input.decodeStringElement(serialDesc, 0)
         flag = input.decodeBooleanElement(serialDesc, 1)
         seen1 = Int.MAX_VALUE
      } else {
         while (true) {
            val index: Int = input.decodeElementIndex(serialDesc)
            when (index) {
               -1 -> break
               0 -> {
                  name = input.decodeStringElement(serialDesc, 0)
                  seen1 = seen1 or 1
               }
               1 -> {
                  flag = input.decodeBooleanElement(serialDesc, 1)
                  seen1 = seen1 or 2
               }
               else -> throw UnknownFieldException(index)
            }
         }
      }

      input.endStructure(serialDesc)
      // If element 0 never appeared, name is still null here and bit 0 of seen1 is clear.
      return NamedFlag(seen1, name, flag, null)
   }

   // Only a single-character segment gets its first character pre-masked.
   private fun toXorChars(str: String): CharArray {
      val result: CharArray = str.toCharArray()
      if (result.size < 2) {
         result[0] = (result[0].code xor 98).toChar()
      }

      return result
   }

   // Each character is masked with the seed combined with a key cycling over seven values.
   private fun decodeString(index: Int, xorChars: CharArray): String {
      var i: Int = 0

      while (i < xorChars.size) {
         val mask: Int = when (i % 7) {
            0 -> 126
            1 -> 62
            2 -> 60
            3 -> 96
            4 -> 8
            5 -> 1
            else -> 98
         }

         // Worked example: at i = 0 with seed 56, the mask is 56 xor 126 = 70.
         xorChars[i] = (xorChars[i].code xor (index xor mask)).toChar()
         i++
      }

      return String(xorChars).intern()
   }

   init {
      // Six slots; the descriptor reads indices 1, 2 and 4 after decoding.
      val decoded: Array<String?> = arrayOfNulls(6)
      var count: Int = 0
      // Two encoded blocks of length-prefixed segments; the first segment length of each block is given here.
      var encoded: String = ""
      var length: Int = encoded.length
      var segmentLength: Int = 7
      var seed: Int = 56
      var lastBlock: Boolean = false
      var position: Int = -1

      while (true) {
         position++
         decoded[count++] = decodeString(seed, toXorChars(encoded.substring(position, position + segmentLength)))
         position += segmentLength
         if (position < length) {
            segmentLength = encoded[position].code
         } else if (!lastBlock) {
            encoded = ""
            length = encoded.length
            // The second block starts with a segment of length 4 and uses seed 59.
            segmentLength = 4
            seed = 59
            lastBlock = true
            position = -1
         } else {
            break
         }
      }

      @Suppress("UNCHECKED_CAST")
      val all: Array<String> = decoded as Array<String>
      strings = all
      // This must run after strings is filled, because the serial name and both element names are
      // read from it; the last argument declares two elements.
      val serialDesc = PluginGeneratedSerialDescriptor(strings[2], this, 2)
      // The false argument marks the element as not optional, both here and on the next line.
      serialDesc.addElement(strings[4], false)
      serialDesc.addElement(strings[1], false)
      descriptor = serialDesc
   }
}
