/*
 * Reads and writes VcsRepository as a structure with a string at index 0 and an optional
 * ConnectionMode at index 1. The ConnectionMode is nested through ConnectionModeSerializer and its
 * descriptor. Writing brackets VcsRepository.writeSelf inside beginStructure and endStructure.
 * Reading fills two locals and a bitmask of the indices seen, then passes all three to a
 * VcsRepository constructor. Element names come from a private string table built when the object
 * initializes.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Serializer for [VcsRepository].
 */
@OptIn(InternalSerializationApi::class)
object VcsRepositorySerializer : GeneratedSerializer<VcsRepository> {
  /**
   * Declared before serialDesc so the table is filled when the descriptor builder reads it.
   */
  private val strings: Array<String> = decodeStringTable()

  /**
   * Index 1 reuses ConnectionModeSerializer.descriptor, so formats see the enum's own shape nested
   * here.
   */
  private val serialDesc: SerialDescriptor =
      buildClassSerialDescriptor(strings[5]) {
        element<String>(strings[2])
        element(strings[3],
            ConnectionModeSerializer.descriptor,
            isOptional = true
            )
      }

  override val descriptor: SerialDescriptor
    get() = serialDesc

  /**
   * Order matches the descriptor: a string serializer, then ConnectionModeSerializer.
   */
  override fun childSerializers(): Array<KSerializer<*>> =
      arrayOf(String.serializer(), ConnectionModeSerializer)

  override fun serialize(encoder: Encoder, value: VcsRepository) {
    val compositeOutput: CompositeEncoder = encoder.beginStructure(descriptor)
    // The field writes happen in VcsRepository.writeSelf; this method only opens and closes the
    // structure.
    VcsRepository.writeSelf(value, compositeOutput, descriptor)
    compositeOutput.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): VcsRepository {
    var bitMask0 = 0
    var local1: String? = null
    var local2: ConnectionMode? = null

    val compositeInput = decoder.beginStructure(descriptor)
    // Sequential formats give both elements in order; 0x7fffffff marks every element as present.
    if (compositeInput.decodeSequentially()) {
      local1 = compositeInput.decodeStringElement(descriptor, 0)
      local2 = compositeInput.decodeSerializableElement(descriptor, 1, ConnectionModeSerializer)
      bitMask0 = 0x7fffffff
    } else {
      while (true) {
        // The index loop ends on DECODE_DONE; a repeated index overwrites the local, and any index
        // beyond 1 throws UnknownFieldException.
        when (val index = compositeInput.decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break
          0 -> {
            local1 = compositeInput.decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or 0b1
          }

          1 -> {
            // The earlier local2 is passed as the previous value;
            // ConnectionModeSerializer.deserialize ignores it, so a repeat simply replaces it.
            local2 = compositeInput.decodeSerializableElement(descriptor, 1, ConnectionModeSerializer, local2)
            bitMask0 = bitMask0 or 0b10
          }

          else -> throw UnknownFieldException(index)
        }
      }
    }
    compositeInput.endStructure(descriptor)
    // Bit 0 marks the string as read and bit 1 the mode; for input holding only the string, the
    // mask is 1 and local2 is null.
    return VcsRepository(bitMask0, local1, local2)
  }

  // Unpacks the string table from two literals; every entry after the first of a literal is preceded by a char holding its length.
  private fun decodeStringTable(): Array<String> {
    val table = arrayOfNulls<String>(6)
    var count = 0
    var packed = ""
    var key = 46
    var entryLength = 7
    var position = -1
    var secondLiteral = false
    while (true) {
      position++
      table[count++] = unmask(key, flipSingle(packed.substring(position, position + entryLength)))
      position += entryLength
      if (position < packed.length) {
        entryLength = packed[position].code
        continue
      }
      if (secondLiteral) {
        break
      }
      secondLiteral = true
      packed = ""
      key = 34
      entryLength = 5
      position = -1
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  private fun flipSingle(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      // Only single-character slices get the extra XOR with 0x2e; longer slices are left
      // unchanged.
      chars[0] = (chars[0].code xor 0x2e).toChar()
    }
    return chars
  }

  private fun unmask(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // Index 7 wraps to salt 27; with key 46 the mask is 46 xor 27 = 53.
      val salt = when (index % 7) {
        0 -> 27
        1 -> 28
        2 -> 82
        3 -> 76
        4 -> 38
        5 -> 25
        else -> 46
      }
      chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
