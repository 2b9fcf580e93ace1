/*
 * Serializes and deserializes ProductDescriptor as a 19-element structure. The element names come
 * from a string table that is decoded when the object is initialized, and the descriptor registers
 * each name with a flag marking it optional or required. Encoding opens a structure and hands it
 * to ProductDescriptor.writeSelf. Decoding reads the elements either all in order or one index at
 * a time, and records which ones were seen in a bit mask passed to ProductDescriptor's
 * constructor. childSerializers, the descriptor and the decode branches all share the same element
 * index order.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.IntSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import com.jetbrains.toolbox.Marker

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  replaceWith = ReplaceWith(""),
  level = DeprecationLevel.HIDDEN
)
object ItemSerializer : GeneratedSerializer<ProductDescriptor> {

  // region string table

  private val strings: Array<String> = buildStrings()

  // Decodes the descriptor and element names; each chunk after the first of a part is preceded by its length
  private fun buildStrings(): Array<String> {
    // Sized for 23 entries, and count moves to the next slot after each decoded chunk.
    val result = arrayOfNulls<String>(23)
    var count = 0
    var data = ""
    // These are the first part's key and chunk length; the loop switches them to 108 and 17 when
    // it moves to the second part.
    var key = 12
    var chunkLength = 8
    // n starts at -1 because the loop increments it before reading, so the first chunk starts at
    // index 0 and has no length prefix.
    var n = -1
    var lastPart = false
    while (true) {
      n++
      result[count++] = decodeString(key, decodeChars(data.substring(n, n + chunkLength)))
      n += chunkLength
      // If data remains, the char at n gives the next chunk's length, and the next n++ steps past
      // it. For example, a length char of code 5 at index 8 makes the next chunk span indices 9
      // until 14.
      if (n < data.length) {
        chunkLength = data[n].code
        continue
      }
      // The loop ends once the second part is used up; after the first part it resets its state
      // below instead.
      if (lastPart) {
        break
      }
      // the second part of the table is decoded with another key
      lastPart = true
      data = ""
      chunkLength = 17
      n = -1
      key = 108
    }
    // The cast assumes every one of the 23 slots was filled.
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  /**
   * Only a one-char chunk gets an extra XOR with 0x7a on its char; longer chunks are returned
   * unchanged.
   */
  private fun decodeChars(data: String): CharArray {
    val chars = data.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x7a).toChar()
    }
    return chars
  }

  /**
   * Each char is XORed in place with key xor a mask chosen by position modulo 7, so indices 0 and
   * 7 both use key xor 105.
   */
  private fun decodeString(key: Int, data: CharArray): String {
    for (i in data.indices) {
      val mask = when (i % 7) {
        0 -> 105
        1 -> 36
        2 -> 4
        3 -> 114
        4 -> 81
        5 -> 20
        else -> 122
      }
      data[i] = (data[i].code xor (key xor mask)).toChar()
    }
    // The input array has been overwritten in place by this point, and interning makes equal names
    // share one String instance.
    return String(data).intern()
  }

  // endregion

  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[16], this, 19).apply {
    // Elements are added in index order 0 to 18, matching deserialize and childSerializers, and
    // the boolean marks the element as optional.
    addElement(strings[11], false)
    addElement(strings[6], false)
    addElement(strings[9], true)
    addElement(strings[13], true)
    addElement(strings[8], true)
    addElement(strings[12], true)
    addElement(strings[3], true)
    addElement(strings[0], true)
    addElement(strings[14], true)
    addElement(strings[20], false)
    addElement(strings[15], false)
    addElement(strings[4], false)
    addElement(strings[17], false)
    addElement(strings[19], true)
    addElement(strings[10], true)
    addElement(strings[21], true)
    addElement(strings[5], false)
    addElement(strings[2], true)
    addElement(strings[7], true)
  }

  /**
   * ProductDescriptor.writeSelf writes the elements into the open composite encoder, and the
   * structure is closed after it returns.
   */
  override fun serialize(encoder: Encoder, value: ProductDescriptor) {
    val desc = descriptor
    val output = encoder.beginStructure(desc)
    ProductDescriptor.writeSelf(value, output, desc)
    output.endStructure(desc)
  }

  override fun deserialize(decoder: Decoder): ProductDescriptor {
    val desc = this.descriptor
    // Bit i is set when element i is decoded, and the finished mask becomes the first constructor
    // argument.
    var mask = 0
    var value: String? = null
    var value2: String? = null
    var value3: Version? = null
    var value4: String? = null
    var value5: Int = 0
    var value6: String? = null
    var value7: String? = null
    var value8: String? = null
    var value9: String? = null
    var value10: String? = null
    var value11: OrderedItem2? = null
    var value12: String? = null
    var value13: OrderedItem? = null
    var value14: UpdateInfo2? = null
    var value15: Screenshot? = null
    var value16: HtmlContent? = null
    var value17: InstallRequest? = null
    var value18: Icon? = null
    var value19: Ownership? = null
    val markers: Array<Marker?>? = ToolboxItem.markers()
    val input = decoder.beginStructure(desc)
    // Sequential mode reads all 19 elements in index order without asking for indices, so every
    // element counts as present.
    if (input.decodeSequentially()) {
      value = input.decodeStringElement(desc, 0)
      value2 = input.decodeStringElement(desc, 1)
      value3 = input.decodeNullableSerializableElement(desc, 2, VersionSerializer)
      value4 = input.decodeStringElement(desc, 3)
      value5 = input.decodeIntElement(desc, 4)
      value6 = input.decodeStringElement(desc, 5)
      value7 = input.decodeStringElement(desc, 6)
      value8 = input.decodeStringElement(desc, 7)
      value9 = input.decodeStringElement(desc, 8)
      value10 = input.decodeStringElement(desc, 9)
      value11 = input.decodeSerializableElement(desc, 10, OrderedItemSerializer2)
      value12 = input.decodeStringElement(desc, 11)
      value13 = input.decodeSerializableElement(desc, 12, OrderedItemSerializer)
      value14 = input.decodeNullableSerializableElement(desc, 13, UpdateInfoSerializer)
      value15 = input.decodeNullableSerializableElement(desc, 14, ScreenshotSerializer)
      value16 = input.decodeNullableSerializableElement(desc, 15, HtmlContentSerializer)
      value17 = input.decodeSerializableElement(desc, 16, InstallRequestSerializer)
      value18 = input.decodeNullableSerializableElement(desc, 17, IconSerializer)
      value19 = input.decodeNullableSerializableElement(desc, 18, OwnershipSerializer)
      // Int.MAX_VALUE has all low 31 bits set, which covers all 19 element bits.
      mask = Int.MAX_VALUE
    }
    else {
      while (true) {
        // The decoder returns indices in any order until -1. An index above 18 throws
        // UnknownFieldException, and each branch sets bit 1 shl index; for example, index 4 sets
        // 0x10.
        val index = input.decodeElementIndex(desc)
        when (index) {
          -1 -> break
          0 -> { value = input.decodeStringElement(desc, 0); mask = mask or 0x1 }
          1 -> { value2 = input.decodeStringElement(desc, 1); mask = mask or 0x2 }
          // If an index repeats, it is decoded again, and the earlier value is handed to the
          // decoder as the previous value.
          2 -> { value3 = input.decodeNullableSerializableElement(desc, 2, VersionSerializer, value3); mask = mask or 0x4 }
          3 -> { value4 = input.decodeStringElement(desc, 3); mask = mask or 0x8 }
          4 -> { value5 = input.decodeIntElement(desc, 4); mask = mask or 0x10 }
          5 -> { value6 = input.decodeStringElement(desc, 5); mask = mask or 0x20 }
          6 -> { value7 = input.decodeStringElement(desc, 6); mask = mask or 0x40 }
          7 -> { value8 = input.decodeStringElement(desc, 7); mask = mask or 0x80 }
          8 -> { value9 = input.decodeStringElement(desc, 8); mask = mask or 0x100 }
          9 -> { value10 = input.decodeStringElement(desc, 9); mask = mask or 0x200 }
          10 -> { value11 = input.decodeSerializableElement(desc, 10, OrderedItemSerializer2, value11); mask = mask or 0x400 }
          11 -> { value12 = input.decodeStringElement(desc, 11); mask = mask or 0x800 }
          12 -> { value13 = input.decodeSerializableElement(desc, 12, OrderedItemSerializer, value13); mask = mask or 0x1000 }
          13 -> { value14 = input.decodeNullableSerializableElement(desc, 13, UpdateInfoSerializer, value14); mask = mask or 0x2000 }
          14 -> { value15 = input.decodeNullableSerializableElement(desc, 14, ScreenshotSerializer, value15); mask = mask or 0x4000 }
          15 -> { value16 = input.decodeNullableSerializableElement(desc, 15, HtmlContentSerializer, value16); mask = mask or 0x8000 }
          16 -> { value17 = input.decodeSerializableElement(desc, 16, InstallRequestSerializer, value17); mask = mask or 0x10000 }
          17 -> { value18 = input.decodeNullableSerializableElement(desc, 17, IconSerializer, value18); mask = mask or 0x20000 }
          18 -> { value19 = input.decodeNullableSerializableElement(desc, 18, OwnershipSerializer, value19); mask = mask or 0x40000 }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // Called after both modes, so the structure is always closed before the result is built.
    input.endStructure(desc)
    // Elements that were never seen stay null, or 0 for value5. The trailing null fills the
    // constructor's last parameter.
    return ProductDescriptor(mask, value, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, value12, value13, value14, value15, value16, value17, value18, value19, null)
  }

  /**
   * There are no type parameters, so this defers to the inherited default.
   */
  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  /**
   * Position i must match element i in the descriptor and the decode branches. The nullable
   * wrappers sit exactly at the indices decoded with decodeNullableSerializableElement.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    StringSerializer,
    StringSerializer,
    VersionSerializer.nullable,
    StringSerializer,
    IntSerializer,
    StringSerializer,
    StringSerializer,
    StringSerializer,
    StringSerializer,
    StringSerializer,
    OrderedItemSerializer2,
    StringSerializer,
    OrderedItemSerializer,
    UpdateInfoSerializer.nullable,
    ScreenshotSerializer.nullable,
    HtmlContentSerializer.nullable,
    InstallRequestSerializer,
    IconSerializer.nullable,
    OwnershipSerializer.nullable
  )
}
