/*
 * Reads and writes ItemKindH as a structure with one string element, its name. The first init
 * block decodes a table of five strings, and the second builds the descriptor from slots 2 and 0,
 * so the two blocks must run in that order. Writing goes through ItemKindH.writeSelf. Reading
 * fills one nullable string and a mask of seen fields, then hands both to the ItemKindH
 * constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class)
@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""))
@Suppress("DEPRECATION")
public object NameRecordSerializer : GeneratedSerializer<ItemKindH> {
  public override val descriptor: SerialDescriptor

  private val strings: Array<String>

  init {
    // The names are stored as two encoded blocks of length-prefixed segments
    val table = arrayOfNulls<String>(5)
    var count = 0
    var blob = ""
    var length = blob.length
    var segmentLength = 8
    var offset = -1
    var key = 89
    var lastBlob = false
    while (true) {
      offset++
      table[count++] = decodeString(key, toXorChars(blob.substring(offset, offset + segmentLength)))
      offset += segmentLength
      if (offset < length) {
        // The character after each segment sets the length of the next one, and the next offset++
        // skips past it.
        segmentLength = blob[offset].code
        continue
      }
      if (lastBlob) {
        break
      }
      // The second block has its own key and first length, and lastBlob ends the loop once that
      // block is used up.
      blob = ""
      length = blob.length
      segmentLength = 7
      offset = -1
      key = 83
      lastBlob = true
    }
    strings = table as Array<String>
  }

  init {
    val generated = PluginGeneratedSerialDescriptor(strings[2], this, 1)
    generated.addElement(strings[0], false)
    descriptor = generated
  }

  public open override fun serialize(encoder: Encoder, value: ItemKindH) {
    val output: CompositeEncoder = encoder.beginStructure(descriptor)
    ItemKindH.writeSelf(value, output, descriptor)
    output.endStructure(descriptor)
  }

  public open override fun deserialize(decoder: Decoder): ItemKindH {
    // A nonzero flag skips the loop once sequential decoding has filled the name; a zero flag
    // keeps the loop but breaks after the first element it decodes.
    val flag: Int = BuildFlags.stateFlag()
    var bitMask0: Int = 0
    var element: String? = null
    val input: CompositeDecoder = decoder.beginStructure(descriptor)
    var done = false
    if (input.decodeSequentially()) {
      element = input.decodeStringElement(descriptor, 0)
      // Sequential decoding marks all bits as seen, not just bit 1.
      bitMask0 = Int.MAX_VALUE
      done = flag != 0
    }

    // A zero flag ends the loop after the first decoded element
    loop@ while (!done) {
      val index: Int = input.decodeElementIndex(descriptor)
      when (index) {
        -1 -> break@loop

        0 -> {
          element = input.decodeStringElement(descriptor, 0)
          // Bit 1 records that the name was present; if the stream ends with no element, the
          // constructor gets a mask of 0 and a null name.
          bitMask0 = bitMask0 or 1
          if (flag == 0) {
            break@loop
          }
        }

        else -> throw UnknownFieldException(index)
      }
    }

    input.endStructure(descriptor)
    return ItemKindH(seen0 = bitMask0, name = element, serializationConstructorMarker = null)
  }

  /**
   * The one child serializer matches element 0 of the descriptor.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer)

  private fun toXorChars(encoded: String): CharArray {
    val chars: CharArray = encoded.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 3).toChar()
    }

    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask: Int = when (index % 7) {
        0 -> 83
        1 -> 88
        2 -> 32
        3 -> 47
        4 -> 82
        5 -> 90
        else -> 3
      }
      // Each character is XORed with the key combined with a mask that repeats every seven
      // positions; with the second key, 83, position 0 uses 83 xor 83 = 0, so that character stays
      // unchanged.
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }

    return String(chars).intern()
  }
}
