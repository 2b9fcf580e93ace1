/*
 * Reads and writes ConnectionMode values as enum ordinals, checked against a descriptor whose
 * names come from a private string table. The table is built once, when the object initializes,
 * and must exist before the descriptor is built. decodeStringTable cuts the packed text into
 * slices, and flipSingle and unmask turn each slice into a string. Both serialize and deserialize
 * go through descriptor, which lists one constant.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object ConnectionModeSerializer : GeneratedSerializer<ConnectionMode> {
  /**
   * Declared before serialDesc because object properties initialize in text order; the descriptor
   * builder below reads this array.
   */
  private val strings: Array<String> = decodeStringTable()

  private val serialDesc: SerialDescriptor =
      buildSerialDescriptor(strings[4], SerialKind.ENUM) {
        // The descriptor lists exactly one element, so only index 0 matches a listed name.
        element(strings[0], buildSerialDescriptor(strings[4] + "." + strings[0], StructureKind.OBJECT))
      }

  override val descriptor: SerialDescriptor
    get() = serialDesc

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf()

  override fun serialize(encoder: Encoder, value: ConnectionMode) {
    // Only the ordinal is stored, so reordering ConnectionMode constants changes what stored data
    // means.
    encoder.encodeEnum(descriptor, value.ordinal)
  }

  override fun deserialize(decoder: Decoder): ConnectionMode {
    // The decoded index goes straight into values(); an index outside that array throws
    // ArrayIndexOutOfBoundsException.
    return ConnectionMode.values()[decoder.decodeEnum(descriptor)]
  }

  // Unpacks the string table from two literals; every entry after the first of a literal is preceded by a char holding its length.
  private fun decodeStringTable(): Array<String> {
    val table = arrayOfNulls<String>(5)
    var count = 0
    var packed = ""
    var key = 65
    var entryLength = 3
    var position = -1
    var secondLiteral = false
    while (true) {
      position++
      table[count++] = unmask(key, flipSingle(packed.substring(position, position + entryLength)))
      position += entryLength
      if (position < packed.length) {
        // The char after an entry holds the length of the next entry, read as its numeric code.
        entryLength = packed[position].code
        continue
      }
      if (secondLiteral) {
        break
      }
      secondLiteral = true
      packed = ""
      key = 76
      entryLength = 5
      position = -1
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  /**
   * Only single-character slices get the extra XOR with 0x3b; longer slices are returned
   * unchanged.
   */
  private fun flipSingle(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x3b).toChar()
    }
    return chars
  }

  private fun unmask(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The salt repeats every 7 chars; index 8 gives 8 % 7 = 1, salt 36, and with key 65 the mask
      // is 65 xor 36 = 101.
      val salt = when (index % 7) {
        0 -> 19
        1 -> 36
        2 -> 6
        3 -> 115
        4 -> 27
        5 -> 38
        else -> 59
      }
      chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    // Interned, so equal table strings share one instance.
    return String(chars).intern()
  }
}
