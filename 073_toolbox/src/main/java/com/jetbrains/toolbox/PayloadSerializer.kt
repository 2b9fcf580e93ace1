/*
 * Converts UpdateConfig to and from kotlinx.serialization formats as a six-element structure: one
 * settings element, three plugin lists, a payload list and a recent-project list. Element names
 * and the serial name come from a private string table, and the descriptor is built lazily on
 * first use. Writing is handed to UpdateConfig.writeSelf. Reading collects each element into a
 * nullable local, records which ones arrived in a bit mask, and passes the mask and values to the
 * UpdateConfig constructor. The order of descriptor elements, decode indices and childSerializers
 * must stay aligned.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.PayloadSerializer2
import com.jetbrains.toolbox.serialization.PluginSerializer
import com.jetbrains.toolbox.serialization.RecentProjectSerializer
import com.jetbrains.toolbox.serialization.Settings
import com.jetbrains.toolbox.serialization.SettingsSerializer2
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
public object PayloadSerializer: GeneratedSerializer<UpdateConfig> {
  override val descriptor: SerialDescriptor by lazy {
    // Six is the element count. Each element is added as non-optional, and the order added here
    // fixes the indices 0 to 5 used when decoding.
    PluginGeneratedSerialDescriptor(strings[3], this, 6).apply {
      addElement(strings[4], false)
      addElement(strings[5], false)
      addElement(strings[7], false)
      addElement(strings[8], false)
      addElement(strings[1], false)
      addElement(strings[9], false)
    }
  }

  override fun serialize(encoder: Encoder, value: UpdateConfig) {
    encoder.encodeStructure(descriptor) {
      UpdateConfig.writeSelf(value, this, descriptor)
    }
  }

  /**
   * Each presence bit is 1 shl index. For example, input holding only elements 0 and 4 yields mask
   * 1 or 16 = 17, and the constructor receives null for the others.
   */
  override fun deserialize(decoder: Decoder): UpdateConfig {
    var bitMask0 = 0
    var local0: Settings? = null
    var local1: List<Plugin>? = null
    var local2: List<Plugin>? = null
    var local3: List<Plugin>? = null
    var local4: List<Payload>? = null
    var local5: List<RecentProject>? = null
    decoder.decodeStructure(descriptor) {
      // In sequential mode the format guarantees every element in index order, so all six are read
      // directly and every mask bit is set.
      if (decodeSequentially()) {
        local0 = decodeSerializableElement(descriptor, 0, SettingsSerializer2)
        local1 = decodeSerializableElement(descriptor, 1, ListSerializer(PluginSerializer))
        local2 = decodeSerializableElement(descriptor, 2, ListSerializer(PluginSerializer))
        local3 = decodeSerializableElement(descriptor, 3, ListSerializer(PluginSerializer))
        local4 = decodeSerializableElement(descriptor, 4, ListSerializer(PayloadSerializer2))
        local5 = decodeSerializableElement(descriptor, 5, ListSerializer(RecentProjectSerializer))
        bitMask0 = Int.MAX_VALUE
      } else main@ while (true) {
        val index = decodeElementIndex(descriptor)
        when (index) {
          0 -> {
            // The value decoded so far is passed back in, so if the key repeats, the element
            // serializer receives the previous value.
            local0 = decodeSerializableElement(descriptor, 0, SettingsSerializer2, local0)
            bitMask0 = bitMask0 or 1
          }
          1 -> {
            local1 = decodeSerializableElement(descriptor, 1, ListSerializer(PluginSerializer), local1)
            bitMask0 = bitMask0 or 2
          }
          2 -> {
            local2 = decodeSerializableElement(descriptor, 2, ListSerializer(PluginSerializer), local2)
            bitMask0 = bitMask0 or 4
          }
          3 -> {
            local3 = decodeSerializableElement(descriptor, 3, ListSerializer(PluginSerializer), local3)
            bitMask0 = bitMask0 or 8
          }
          4 -> {
            local4 = decodeSerializableElement(descriptor, 4, ListSerializer(PayloadSerializer2), local4)
            bitMask0 = bitMask0 or 16
          }
          5 -> {
            local5 = decodeSerializableElement(descriptor, 5, ListSerializer(RecentProjectSerializer), local5)
            bitMask0 = bitMask0 or 32
          }
          // DECODE_DONE ends the loop, while any index other than 0 to 5 is rejected rather than
          // skipped.
          CompositeDecoder.DECODE_DONE -> break@main
          else -> throw UnknownFieldException(index)
        }
      }
    }
    return UpdateConfig(bitMask0, local0, local1, local2, local3, local4, local5, null)
  }

  /**
   * Array positions must match the descriptor indices, because formats pair each child serializer
   * with the element at the same position.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    SettingsSerializer2,
    ListSerializer(PluginSerializer),
    ListSerializer(PluginSerializer),
    ListSerializer(PluginSerializer),
    ListSerializer(PayloadSerializer2),
    ListSerializer(RecentProjectSerializer)
  )

  // Decodes the packed string table: two encoded blocks, each read in length-prefixed chunks with its own key.
  private val strings: Array<String> = run {
    // Builds ten entries; the descriptor reads the serial name from index 3 and element names from
    // the rest.
    val size = 10
    val table = arrayOfNulls<String>(size)
    val key = ""
    var value = key.toCharArray()
    var index = value.size
    var stringIndex = 0
    var chunkLength = 5
    var chunkOffset = -1
    var tableIndex = 0
    do {
      val limit: Int = when (tableIndex) {
        0 -> 80
        else -> 65
      }
      // The offset starts at -1, so this step reaches 0 for the first chunk and later steps past
      // the length character before each chunk.
      chunkOffset++
      val xorString: CharArray = value.concatToString(chunkOffset, chunkOffset + chunkLength).toCharArray()
      if (xorString.size < 2) {
        xorString[0] = (xorString[0].toInt() xor 0x57).toChar()
      }
      for (i in xorString.indices) {
        val xorPart: Int = xorString[i].toInt()
        // The key cycles with period seven and is XORed with the block's limit, which is 80 for
        // the first block and 65 for the second.
        val xorCode = when (i % 7) {
          0 -> 24
          1 -> 75
          2 -> 48
          3 -> 52
          4 -> 4
          5 -> 70
          else -> 87
        }
        xorString[i] = (xorPart xor (limit xor xorCode)).toChar()
      }
      table[stringIndex++] = xorString.concatToString().intern()
      chunkOffset += chunkLength
      // The character that follows a chunk sets the next chunk's length; when the first block is
      // exhausted, the second block starts with length 6.
      if (chunkOffset < index) {
        chunkLength = value[chunkOffset].toInt()
      } else if (tableIndex == 0) {
        tableIndex = 1
        value = "".toCharArray()
        index = value.size
        chunkLength = 6
        chunkOffset = -1
      } else break
    } while (true)
    // Throws if any of the ten slots was left unfilled.
    table.requireNoNulls()
  }
}
