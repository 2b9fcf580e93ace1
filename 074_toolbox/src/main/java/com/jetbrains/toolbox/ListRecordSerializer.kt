/*
 * Reads and writes ItemKindF as a structure of six elements: a header, three item lists, a tag
 * list and an entry list. The first init block decodes a table of names, and it must run before
 * the second one builds the descriptor from that table. Writing hands the value to
 * ItemKindF.writeSelf. Reading gathers the elements into nullable locals, records each one it sees
 * in a bit mask and passes both to the ItemKindF constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.EntrySerializer
import com.jetbrains.toolbox.model.Header
import com.jetbrains.toolbox.model.HeaderSerializer
import com.jetbrains.toolbox.model.ItemSerializer
import com.jetbrains.toolbox.model.TagSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""))
@Suppress("DEPRECATION")
public object ListRecordSerializer : GeneratedSerializer<ItemKindF> {
  public override val descriptor: SerialDescriptor

  /**
   * Ten decoded names; the descriptor takes its serial name from slot 5 and its element names from
   * slots 6, 7, 0, 1, 8 and 2, in that order.
   */
  private val strings: Array<String>

  init {
    // The names are stored as two encoded blocks of length-prefixed segments
    val table = arrayOfNulls<String>(10)
    var count = 0
    var blob = ""
    var length = blob.length
    var segmentLength = 6
    var offset = -1
    var key = 87
    var lastBlob = false
    while (true) {
      offset++
      table[count++] = decodeString(key, toXorChars(blob.substring(offset, offset + segmentLength)))
      offset += segmentLength
      if (offset < length) {
        // The character after each segment holds the length of the next segment, and the offset++
        // at the top of the loop steps over it.
        segmentLength = blob[offset].code
        continue
      }
      if (lastBlob) {
        break
      }
      // When the first block runs out, the loop switches once to the second block with its own key
      // and first length; lastBlob ends the loop when that block runs out too.
      blob = ""
      length = blob.length
      segmentLength = 6
      offset = -1
      key = 37
      lastBlob = true
    }
    strings = table as Array<String>
  }

  init {
    // Six elements are declared and none is optional, so the order here fixes the indices 0 to 5
    // used in deserialize and childSerializers.
    val generated = PluginGeneratedSerialDescriptor(strings[5], this, 6)
    generated.addElement(strings[6], false)
    generated.addElement(strings[7], false)
    generated.addElement(strings[0], false)
    generated.addElement(strings[1], false)
    generated.addElement(strings[8], false)
    generated.addElement(strings[2], false)
    descriptor = generated
  }

  public open override fun serialize(encoder: Encoder, value: ItemKindF) {
    val output: CompositeEncoder = encoder.beginStructure(descriptor)
    ItemKindF.writeSelf(value, output, descriptor)
    output.endStructure(descriptor)
  }

  public open override fun deserialize(decoder: Decoder): ItemKindF {
    var bitMask0: Int = 0
    var header: Header? = null
    var boxItems: List<Item>? = null
    var appItems: List<Item>? = null
    var deplItems: List<Item>? = null
    var tags: List<Tag>? = null
    var entries: List<Entry>? = null
    // With a zero flag, each index read from the stream decodes exactly one element before the
    // loop asks decodeElementIndex again.
    val flag: Int = BuildFlags.modeFlag()
    val input: CompositeDecoder = decoder.beginStructure(descriptor)
    var done = false
    if (input.decodeSequentially()) {
      header = input.decodeSerializableElement(descriptor, 0, HeaderSerializer)
      boxItems = input.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ItemSerializer))
      appItems = input.decodeSerializableElement(descriptor, 2, ArrayListSerializer(ItemSerializer))
      deplItems = input.decodeSerializableElement(descriptor, 3, ArrayListSerializer(ItemSerializer))
      tags = input.decodeSerializableElement(descriptor, 4, ArrayListSerializer(TagSerializer))
      entries = input.decodeSerializableElement(descriptor, 5, ArrayListSerializer(EntrySerializer))
      // Sequential decoding marks every field as seen in one step instead of setting the bits one
      // by one.
      bitMask0 = Int.MAX_VALUE
      done = flag == 0
    }

    // With a nonzero flag every decoded element falls through to the following ones and the loop then ends
    loop@ while (!done) {
      val index: Int = input.decodeElementIndex(descriptor)
      if (index == -1) {
        break@loop
      }
      // Any index outside the six declared elements, other than the end marker -1, fails the
      // decode.
      if (index !in 0..5) {
        throw UnknownFieldException(index)
      }

      if (index <= 0) {
        // The earlier value is passed back in, so a repeated element is merged with or replaces
        // it, as the child serializer decides.
        header = input.decodeSerializableElement(descriptor, 0, HeaderSerializer, header)
        // Each bit follows its element index, with index 3 setting 8; a record holding only the
        // header and tags ends with mask 1 or 16, which is 17.
        bitMask0 = bitMask0 or 1
        if (flag == 0) {
          continue@loop
        }
      }

      if (index <= 1) {
        boxItems = input.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ItemSerializer), boxItems)
        bitMask0 = bitMask0 or 2
        if (flag == 0) {
          continue@loop
        }
      }

      if (index <= 2) {
        appItems = input.decodeSerializableElement(descriptor, 2, ArrayListSerializer(ItemSerializer), appItems)
        bitMask0 = bitMask0 or 4
        if (flag == 0) {
          continue@loop
        }
      }

      if (index <= 3) {
        deplItems = input.decodeSerializableElement(descriptor, 3, ArrayListSerializer(ItemSerializer), deplItems)
        bitMask0 = bitMask0 or 8
        if (flag == 0) {
          continue@loop
        }
      }

      if (index <= 4) {
        tags = input.decodeSerializableElement(descriptor, 4, ArrayListSerializer(TagSerializer), tags)
        bitMask0 = bitMask0 or 16
        if (flag == 0) {
          continue@loop
        }
      }

      // Under a zero flag, only index 5 gets this far, since every lower index has already
      // continued the loop.
      entries = input.decodeSerializableElement(descriptor, 5, ArrayListSerializer(EntrySerializer), entries)
      bitMask0 = bitMask0 or 32
      if (flag != 0) {
        break@loop
      }
    }

    input.endStructure(descriptor)
    return ItemKindF(seen0 = bitMask0, header = header, boxItems = boxItems, appItems = appItems, deplItems = deplItems, tags = tags, entries = entries, serializationConstructorMarker = null)
  }

  /**
   * Listed in element order, these must stay aligned with the descriptor and with the serializers
   * that deserialize passes for each index.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
      HeaderSerializer,
      ArrayListSerializer(ItemSerializer),
      ArrayListSerializer(ItemSerializer),
      ArrayListSerializer(ItemSerializer),
      ArrayListSerializer(TagSerializer),
      ArrayListSerializer(EntrySerializer)
  )

  private fun toXorChars(encoded: String): CharArray {
    val chars: CharArray = encoded.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 76).toChar()
    }

    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask: Int = when (index % 7) {
        0 -> 37
        1 -> 9
        2 -> 19
        3 -> 116
        4 -> 102
        5 -> 105
        else -> 76
      }
      // Each character is XORed with the key combined with a mask that repeats every seven
      // positions, so position 9 uses the mask for index 2, which is 19.
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }

    return String(chars).intern()
  }
}
