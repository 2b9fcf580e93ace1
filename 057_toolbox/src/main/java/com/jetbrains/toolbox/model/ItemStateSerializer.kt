/*
 * Converts ToolboxItem to and from a kotlinx.serialization structure of 27 indexed elements.
 * Element names come from a STRINGS table that is rebuilt when the object is initialised, by
 * XOR-decoding chunked text. The descriptor, childSerializers and the index cases in deserialize
 * all share the numbering 0 to 26, so a change to one needs the same change in the others. Writing
 * is handed to ToolboxItem.writeSelf. Reading stores each element in a local, records in a bit
 * mask which elements arrived, and passes the mask and the values to the ToolboxItem constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)

package com.jetbrains.toolbox.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object ItemStateSerializer : GeneratedSerializer<ToolboxItem> {
    /**
     * Builds the name table once. The text is walked as chunks, and the character after each chunk
     * gives the next chunk's length as its char code. Every chunk is masked and decoded into the
     * next free slot of output.
     */
    private val STRINGS: Array<String> = run {
      var index: Int = 0
      var input: String = ""
      var length: Int = input.length
      var chunkLength: Int = 8
      var subIndex: Int = -1
      // The final cast to Array<String> relies on the loop filling all 31 slots, because a slot
      // that is never written still holds null.
      val output: Array<String?> = arrayOfNulls<String>(31)
      var key: Int
      var chunk: String
      var lastPart: Boolean
      outer@ while (true) {
        // The first block decodes with key 52. The key is set again at the top of each outer pass
        // because the inner loop switches it to 103.
        key = 52
        subIndex++
        chunk = input.substring(subIndex, subIndex + chunkLength)
        lastPart = false
        while (true) {
          // index advances only here, so the number of chunks across both blocks decides how many
          // slots get filled.
          output[index++] = decode(key, mask(chunk))
          subIndex += chunkLength
          // In the second block, reaching the end of the text ends both loops. Otherwise the next
          // length is read and the inner loop goes on with key 103.
          if (lastPart) {
            if (subIndex >= length) {
              break@outer
            }
            chunkLength = input[subIndex].code
          } else {
            // In the first block, a remaining character means another chunk follows. Its code
            // becomes the next length, and the outer loop restarts with key 52.
            if (subIndex < length) {
              chunkLength = input[subIndex].code
              continue@outer
            }
            // The second encoded block is read with its own chunk length and key
            input = ""
            length = input.length
            chunkLength = 11
            // Starting at -1 makes the increment before the next substring land on position 0, the
            // same as in the first block.
            subIndex = -1
          }
          key = 103
          subIndex++
          chunk = input.substring(subIndex, subIndex + chunkLength)
          lastPart = true
        }
      }
      @Suppress("UNCHECKED_CAST")
      output as Array<String>
    }

    /**
     * The position of each addElement call, not the STRINGS index, sets the element index: element
     * 0 is named by STRINGS[12] and element 1 by STRINGS[24]. The second argument marks an element
     * optional. Only elements 0, 1, 12, 14 and 20 are required.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(STRINGS[7], this, 27).apply {
        addElement(STRINGS[12], false)
        addElement(STRINGS[24], false)
        addElement(STRINGS[3], true)
        addElement(STRINGS[15], true)
        addElement(STRINGS[4], true)
        addElement(STRINGS[23], true)
        addElement(STRINGS[29], true)
        addElement(STRINGS[5], true)
        addElement(STRINGS[26], true)
        addElement(STRINGS[0], true)
        addElement(STRINGS[25], true)
        addElement(STRINGS[27], true)
        addElement(STRINGS[10], false)
        addElement(STRINGS[8], true)
        addElement(STRINGS[14], false)
        addElement(STRINGS[30], true)
        addElement(STRINGS[2], true)
        addElement(STRINGS[13], true)
        addElement(STRINGS[17], true)
        addElement(STRINGS[22], true)
        addElement(STRINGS[1], false)
        addElement(STRINGS[28], true)
        addElement(STRINGS[20], true)
        addElement(STRINGS[16], true)
        addElement(STRINGS[11], true)
        addElement(STRINGS[21], true)
        addElement(STRINGS[18], true)
    }

    /**
     * Opens the structure, lets ToolboxItem.writeSelf write the elements, then closes it.
     * writeSelf gets this same descriptor, so the element indices line up with deserialize.
     */
    override fun serialize(encoder: Encoder, obj: ToolboxItem) {
      val output: CompositeEncoder = encoder.beginStructure(descriptor)
      ToolboxItem.writeSelf(obj, output, descriptor)
      output.endStructure(descriptor)
    }

    /**
     * Reads the elements into 27 locals and builds the item once at the end. Elements that never
     * arrive stay null, or 0 for the Int element 6.
     */
    override fun deserialize(decoder: Decoder): ToolboxItem {
      // Whether flags is null decides how the loop below reads: per element index, or in one
      // forward sweep.
      val flags = ToolboxItem.controlFlags()
      // index is the presence mask. Element n sets bit 1 shl n, so element 5 sets 32. The mask is
      // passed as the constructor's first argument.
      var index: Int = 0
      var element0: String? = null
      var element1: String? = null
      var element2: List<Entry>? = null
      var element3: Details? = null
      var element4: String? = null
      var element5: Map<String, String>? = null
      var element6: Int = 0
      var element7: String? = null
      var element8: String? = null
      var element9: String? = null
      var element10: String? = null
      var element11: Map<String, String>? = null
      var element12: String? = null
      var element13: Channel? = null
      var element14: String? = null
      var element15: Profile? = null
      var element16: Extension? = null
      var element17: List<Component>? = null
      var element18: Origin? = null
      var element19: Settings? = null
      var element20: Release? = null
      var element21: Link? = null
      var element22: Link? = null
      var element23: Status? = null
      var element24: Attachment? = null
      var element25: Options? = null
      var element26: State? = null
      val input: CompositeDecoder = decoder.beginStructure(descriptor)
      var decodeLoop = true
      // When the decoder reports that all elements come in declared order, each one is read
      // directly by its index, without calling decodeElementIndex.
      if (input.decodeSequentially()) {
        element0 = input.decodeStringElement(descriptor, 0)
        element1 = input.decodeStringElement(descriptor, 1)
        element2 = input.decodeSerializableElement(descriptor, 2, ListSerializer(EntrySerializer))
        element3 = input.decodeNullableSerializableElement(descriptor, 3, DetailsSerializer)
        element4 = input.decodeStringElement(descriptor, 4)
        element5 = input.decodeSerializableElement(descriptor, 5, MapSerializer(String.serializer(), String.serializer()))
        element6 = input.decodeIntElement(descriptor, 6)
        element7 = input.decodeStringElement(descriptor, 7)
        element8 = input.decodeStringElement(descriptor, 8)
        element9 = input.decodeStringElement(descriptor, 9)
        element10 = input.decodeStringElement(descriptor, 10)
        element11 = input.decodeSerializableElement(descriptor, 11, MapSerializer(String.serializer(), String.serializer()))
        element12 = input.decodeStringElement(descriptor, 12)
        element13 = input.decodeSerializableElement(descriptor, 13, ChannelSerializer)
        element14 = input.decodeStringElement(descriptor, 14)
        element15 = input.decodeSerializableElement(descriptor, 15, ProfileSerializer)
        element16 = input.decodeNullableSerializableElement(descriptor, 16, ExtensionSerializer)
        element17 = input.decodeSerializableElement(descriptor, 17, ListSerializer(ComponentSerializer))
        element18 = input.decodeNullableSerializableElement(descriptor, 18, OriginSerializer)
        element19 = input.decodeNullableSerializableElement(descriptor, 19, SettingsSerializer)
        element20 = input.decodeSerializableElement(descriptor, 20, ReleaseSerializer)
        element21 = input.decodeNullableSerializableElement(descriptor, 21, LinkSerializer)
        element22 = input.decodeNullableSerializableElement(descriptor, 22, LinkSerializer)
        element23 = input.decodeNullableSerializableElement(descriptor, 23, StatusSerializer)
        element24 = input.decodeNullableSerializableElement(descriptor, 24, AttachmentSerializer)
        element25 = input.decodeNullableSerializableElement(descriptor, 25, OptionsSerializer)
        element26 = input.decodeNullableSerializableElement(descriptor, 26, StateSerializer)
        // Int.MAX_VALUE has bits 0 to 30 set, which covers all 27 element bits, so every element
        // is marked as present.
        index = Int.MAX_VALUE
        if (flags != null) {
          decodeLoop = false
        }
      }
      while (decodeLoop) {
        // decodeElementIndex returns the next element in input order, so elements can arrive in
        // any order, and some may not arrive at all.
        var subIndex: Int = input.decodeElementIndex(descriptor)
        if (subIndex == CompositeDecoder.DECODE_DONE) {
          break
        }
        // An index outside the descriptor's 0..26 range raises UnknownFieldException instead of
        // being skipped.
        if (subIndex !in 0..26) {
          throw UnknownFieldException(subIndex)
        }
        // Without control flags every element after the decoded one is read as well and decoding stops
        while (true) {
          when (subIndex) {
            0 -> {
              element0 = input.decodeStringElement(descriptor, 0)
              // Element 0 sets bit value 1 and each later case doubles it, so case 26 sets
              // 67108864, which is 1 shl 26.
              index = index or 1
            }
            1 -> {
              element1 = input.decodeStringElement(descriptor, 1)
              index = index or 2
            }
            2 -> {
              // Structured elements pass the value already read as the previous value, so the
              // element serializer can build on it if the same element appears twice.
              element2 = input.decodeSerializableElement(descriptor, 2, ListSerializer(EntrySerializer), element2)
              index = index or 4
            }
            3 -> {
              element3 = input.decodeNullableSerializableElement(descriptor, 3, DetailsSerializer, element3)
              index = index or 8
            }
            4 -> {
              element4 = input.decodeStringElement(descriptor, 4)
              index = index or 16
            }
            5 -> {
              element5 = input.decodeSerializableElement(descriptor, 5, MapSerializer(String.serializer(), String.serializer()), element5)
              index = index or 32
            }
            6 -> {
              element6 = input.decodeIntElement(descriptor, 6)
              index = index or 64
            }
            7 -> {
              element7 = input.decodeStringElement(descriptor, 7)
              index = index or 128
            }
            8 -> {
              element8 = input.decodeStringElement(descriptor, 8)
              index = index or 256
            }
            9 -> {
              element9 = input.decodeStringElement(descriptor, 9)
              index = index or 512
            }
            10 -> {
              element10 = input.decodeStringElement(descriptor, 10)
              index = index or 1024
            }
            11 -> {
              element11 = input.decodeSerializableElement(descriptor, 11, MapSerializer(String.serializer(), String.serializer()), element11)
              index = index or 2048
            }
            12 -> {
              element12 = input.decodeStringElement(descriptor, 12)
              index = index or 4096
            }
            13 -> {
              element13 = input.decodeSerializableElement(descriptor, 13, ChannelSerializer, element13)
              index = index or 8192
            }
            14 -> {
              element14 = input.decodeStringElement(descriptor, 14)
              index = index or 16384
            }
            15 -> {
              element15 = input.decodeSerializableElement(descriptor, 15, ProfileSerializer, element15)
              index = index or 32768
            }
            16 -> {
              element16 = input.decodeNullableSerializableElement(descriptor, 16, ExtensionSerializer, element16)
              index = index or 65536
            }
            17 -> {
              element17 = input.decodeSerializableElement(descriptor, 17, ListSerializer(ComponentSerializer), element17)
              index = index or 131072
            }
            18 -> {
              element18 = input.decodeNullableSerializableElement(descriptor, 18, OriginSerializer, element18)
              index = index or 262144
            }
            19 -> {
              element19 = input.decodeNullableSerializableElement(descriptor, 19, SettingsSerializer, element19)
              index = index or 524288
            }
            20 -> {
              element20 = input.decodeSerializableElement(descriptor, 20, ReleaseSerializer, element20)
              index = index or 1048576
            }
            21 -> {
              element21 = input.decodeNullableSerializableElement(descriptor, 21, LinkSerializer, element21)
              index = index or 2097152
            }
            22 -> {
              element22 = input.decodeNullableSerializableElement(descriptor, 22, LinkSerializer, element22)
              index = index or 4194304
            }
            23 -> {
              element23 = input.decodeNullableSerializableElement(descriptor, 23, StatusSerializer, element23)
              index = index or 8388608
            }
            24 -> {
              element24 = input.decodeNullableSerializableElement(descriptor, 24, AttachmentSerializer, element24)
              index = index or 16777216
            }
            25 -> {
              element25 = input.decodeNullableSerializableElement(descriptor, 25, OptionsSerializer, element25)
              index = index or 33554432
            }
            26 -> {
              element26 = input.decodeNullableSerializableElement(descriptor, 26, StateSerializer, element26)
              index = index or 67108864
            }
          }
          // With flags set, each outer iteration handles one element. Without flags, subIndex
          // keeps advancing until element 26 has been read.
          if (flags != null || subIndex == 26) {
            break
          }
          subIndex++
        }
        // Without flags, the outer loop ends after a single decodeElementIndex result.
        if (flags == null) {
          break
        }
      }
      input.endStructure(descriptor)
      // The mask comes first, then the elements in index order, matching the order of the locals.
      return ToolboxItem(index, element0, element1, element2, element3, element4, element5, element6, element7, element8, element9, element10, element11, element12, element13, element14, element15, element16, element17, element18, element19, element20, element21, element22, element23, element24, element25, element26, null)
    }

    /**
     * Lists one serializer per element in index order, with .nullable where the element may be
     * null. The order must match the descriptor and the decode calls: index 6 is Int.serializer(),
     * matching decodeIntElement.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
      return arrayOf(
        String.serializer(), String.serializer(), ListSerializer(EntrySerializer), DetailsSerializer.nullable, String.serializer(),
        MapSerializer(String.serializer(), String.serializer()), Int.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(),
        MapSerializer(String.serializer(), String.serializer()), String.serializer(), ChannelSerializer, String.serializer(), ProfileSerializer,
        ExtensionSerializer.nullable, ListSerializer(ComponentSerializer), OriginSerializer.nullable,
        SettingsSerializer.nullable, ReleaseSerializer, LinkSerializer.nullable, LinkSerializer.nullable,
        StatusSerializer.nullable, AttachmentSerializer.nullable, OptionsSerializer.nullable, StateSerializer.nullable
      )
    }

    /**
     * A single-character chunk gets an extra XOR with 0x38 on that character before decode runs.
     * Longer chunks pass through unchanged.
     */
    private fun mask(value: String): CharArray {
      val chars: CharArray = value.toCharArray()
      if (chars.size < 2)
        chars[0] = (chars[0].code xor 0x38).toChar()
      return chars
    }

    /**
     * Works in place on the masked array. Each character is XORed with the key combined with a
     * salt, and the salt pattern repeats every seven positions.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        // The salt is chosen by position modulo 7. Position 9 gives 9 % 7 = 2, so its salt is 15.
        val salt: Int = when (position % 7) {
          0 -> 11
          1 -> 14
          2 -> 15
          3 -> 98
          4 -> 51
          5 -> 110
          else -> 56
        }
        chars[position] = (chars[position].code xor (key xor salt)).toChar()
      }
      // Interning returns the JVM's shared instance for equal strings, so each decoded name is the
      // same object as any equal interned string.
      return String(chars).intern()
    }
}
