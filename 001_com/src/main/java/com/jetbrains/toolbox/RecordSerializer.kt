/*
 * Converts AppSettings to and from a 13-element structure of settings objects, a flag, an optional
 * string and a number, each handled by its own child serializer. A string table decoded on first
 * use supplies the structure name and every element name, and it is built before the descriptor
 * that reads it. Decoding fills thirteen locals plus a bitmask of the elements that appeared, then
 * passes all of them to AppSettings' bitmask constructor. Element index is the shared key, so
 * descriptor order, childSerializers order and the decode branches must stay aligned.
 */
@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.DownloadSettings
import com.jetbrains.toolbox.serialization.DownloadSettingsSerializer
import com.jetbrains.toolbox.serialization.DownloadConfig
import com.jetbrains.toolbox.serialization.EntrySerializer2
import com.jetbrains.toolbox.serialization.ItemGroup
import com.jetbrains.toolbox.serialization.ItemGroupSerializer
import com.jetbrains.toolbox.serialization.ProxyConfig
import com.jetbrains.toolbox.serialization.ProxyConfigSerializer
import com.jetbrains.toolbox.serialization.UpdatePreferences
import com.jetbrains.toolbox.serialization.UpdatePreferencesSerializer
import com.jetbrains.toolbox.serialization.UiSettings
import com.jetbrains.toolbox.serialization.UiSettingsSerializer
import com.jetbrains.toolbox.serialization.UpdateSettings
import com.jetbrains.toolbox.serialization.ToggleSettings
import com.jetbrains.toolbox.serialization.FlaggedValueSerializer
import com.jetbrains.toolbox.serialization.FlagHolder
import com.jetbrains.toolbox.serialization.FlagHolderSerializer
import com.jetbrains.toolbox.serialization.StatusSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  replaceWith = ReplaceWith(""),
  level = DeprecationLevel.ERROR
)
object RecordSerializer : GeneratedSerializer<AppSettings> {
  private val strings: Array<String> = decodeTable()

  /**
   * Elements are added in index order 0 to 12, and each is marked optional, so any may be absent
   * from input. Table slots are picked out of order, so a name's slot number says nothing about
   * its element index.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 13).apply {
    addElement(strings[16], true)
    addElement(strings[8], true)
    addElement(strings[14], true)
    addElement(strings[1], true)
    addElement(strings[11], true)
    addElement(strings[5], true)
    addElement(strings[9], true)
    addElement(strings[0], true)
    addElement(strings[15], true)
    addElement(strings[12], true)
    addElement(strings[10], true)
    addElement(strings[3], true)
    addElement(strings[4], true)
  }

  /**
   * Entry n serves element n. Index 2 is the only nullable entry, matching its nullable decode
   * below.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    DownloadSettingsSerializer,
    BooleanSerializer,
    StringSerializer.nullable,
    IntSerializer,
    ProxyConfigSerializer,
    FlaggedValueSerializer,
    FlagHolderSerializer,
    EntrySerializer2,
    UiSettingsSerializer,
    UpdatePreferencesSerializer,
    StatusSerializer,
    ItemGroupSerializer,
    ItemStateSerializer
  )

  override fun deserialize(
    decoder: Decoder
  ): AppSettings {
    val serialDesc = descriptor
    // Bit n, equal to 1 shl n, marks element n as read. For example, input holding only elements 0
    // and 3 ends with 1 or 8 = 9.
    var bitMask0 = 0
    // Locals start as null, false or 0 and keep those values for any element that never arrives.
    var local0: DownloadSettings? = null
    var local1 = false
    var local2: String? = null
    var local3 = 0
    var local4: ProxyConfig? = null
    var local5: ToggleSettings? = null
    var local6: FlagHolder? = null
    var local7: DownloadConfig? = null
    var local8: UiSettings? = null
    var local9: UpdatePreferences? = null
    var local10: UpdateSettings? = null
    var local11: ItemGroup? = null
    var local12: ItemState? = null
    val output: CompositeDecoder = decoder.beginStructure(serialDesc)
    // In sequential mode all 13 elements arrive in index order, so each is read once without
    // asking for an index. The mask becomes Integer.MAX_VALUE, marking every element as seen.
    if (output.decodeSequentially()) {
      local0 = output.decodeSerializableElement(serialDesc, 0, DownloadSettingsSerializer, local0) as DownloadSettings
      bitMask0 = bitMask0 or Integer.MAX_VALUE
      local1 = output.decodeBooleanElement(serialDesc, 1)
      // Element 2 is decoded as nullable, so an explicit null is accepted and stored.
      local2 = output.decodeNullableSerializableElement(serialDesc, 2, StringSerializer, local2) as String?
      local3 = output.decodeIntElement(serialDesc, 3)
      local4 = output.decodeSerializableElement(serialDesc, 4, ProxyConfigSerializer, local4) as ProxyConfig
      local5 = output.decodeSerializableElement(serialDesc, 5, FlaggedValueSerializer, local5) as ToggleSettings
      local6 = output.decodeSerializableElement(serialDesc, 6, FlagHolderSerializer, local6) as FlagHolder
      local7 = output.decodeSerializableElement(serialDesc, 7, EntrySerializer2, local7) as DownloadConfig
      local8 = output.decodeSerializableElement(serialDesc, 8, UiSettingsSerializer, local8) as UiSettings
      local9 = output.decodeSerializableElement(serialDesc, 9, UpdatePreferencesSerializer, local9) as UpdatePreferences
      local10 = output.decodeSerializableElement(serialDesc, 10, StatusSerializer, local10) as UpdateSettings
      local11 = output.decodeSerializableElement(serialDesc, 11, ItemGroupSerializer, local11) as ItemGroup
      local12 = output.decodeSerializableElement(serialDesc, 12, ItemStateSerializer, local12) as ItemState
    } else {
      loop@ while (true) {
        // Elements may come in any order or be left out. -1 ends the structure, and any index
        // outside 0..12 raises UnknownFieldException.
        when (val index: Int = output.decodeElementIndex(serialDesc)) {
          -1 -> break@loop
          0 -> {
            // Each complex element passes its earlier local as the previous value, so a repeated
            // index is decoded with that value available and its bit set again.
            local0 = output.decodeSerializableElement(serialDesc, 0, DownloadSettingsSerializer, local0) as DownloadSettings
            bitMask0 = bitMask0 or 1
          }
          1 -> {
            local1 = output.decodeBooleanElement(serialDesc, 1)
            bitMask0 = bitMask0 or 2
          }
          2 -> {
            local2 = output.decodeNullableSerializableElement(serialDesc, 2, StringSerializer, local2) as String?
            bitMask0 = bitMask0 or 4
          }
          3 -> {
            local3 = output.decodeIntElement(serialDesc, 3)
            bitMask0 = bitMask0 or 8
          }
          4 -> {
            local4 = output.decodeSerializableElement(serialDesc, 4, ProxyConfigSerializer, local4) as ProxyConfig
            bitMask0 = bitMask0 or 16
          }
          5 -> {
            local5 = output.decodeSerializableElement(serialDesc, 5, FlaggedValueSerializer, local5) as ToggleSettings
            bitMask0 = bitMask0 or 32
          }
          6 -> {
            local6 = output.decodeSerializableElement(serialDesc, 6, FlagHolderSerializer, local6) as FlagHolder
            bitMask0 = bitMask0 or 64
          }
          7 -> {
            local7 = output.decodeSerializableElement(serialDesc, 7, EntrySerializer2, local7) as DownloadConfig
            bitMask0 = bitMask0 or 128
          }
          8 -> {
            local8 = output.decodeSerializableElement(serialDesc, 8, UiSettingsSerializer, local8) as UiSettings
            bitMask0 = bitMask0 or 256
          }
          9 -> {
            local9 = output.decodeSerializableElement(serialDesc, 9, UpdatePreferencesSerializer, local9) as UpdatePreferences
            bitMask0 = bitMask0 or 512
          }
          10 -> {
            local10 = output.decodeSerializableElement(serialDesc, 10, StatusSerializer, local10) as UpdateSettings
            bitMask0 = bitMask0 or 1024
          }
          11 -> {
            local11 = output.decodeSerializableElement(serialDesc, 11, ItemGroupSerializer, local11) as ItemGroup
            bitMask0 = bitMask0 or 2048
          }
          12 -> {
            local12 = output.decodeSerializableElement(serialDesc, 12, ItemStateSerializer, local12) as ItemState
            bitMask0 = bitMask0 or 4096
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // The structure is closed after the last element and before construction, so the decoder has
    // consumed the whole object when AppSettings is built.
    output.endStructure(serialDesc)
    // The mask goes first, then elements 0 through 12 in index order, then null for the marker
    // parameter.
    return AppSettings(bitMask0, local0, local1, local2, local3, local4, local5, local6, local7, local8, local9, local10, local11, local12, null)
  }

  override fun serialize(
    encoder: Encoder,
    value: AppSettings
  ) {
    val serialDesc = descriptor
    // Every element write is delegated to AppSettings.Companion.write between the begin and end
    // calls, which keeps the structure balanced.
    val output: CompositeEncoder = encoder.beginStructure(serialDesc)
    AppSettings.Companion.write(value, output, serialDesc)
    output.endStructure(serialDesc)
  }

  // Builds the string table from two encoded blobs, each split into length-prefixed segments.
  private fun decodeTable(): Array<String> {
    // The table holds 17 strings, the total number of segments both blobs must yield together; the
    // unchecked cast at the end assumes every slot was filled.
    val table = arrayOfNulls<String>(17)
    var count = 0
    var blob = ""
    var length = blob.length
    var segmentLength = 7
    var key = 40
    var pos = -1
    var lastBlob = false
    while (true) {
      // pos starts at -1 so the first increment lands on 0. After that, the increment steps past
      // the length character read on the previous pass.
      pos++
      table[count++] = decrypt(key, unmask(blob.substring(pos, pos + segmentLength)))
      pos += segmentLength
      if (pos < length) {
        // The next segment's length is the code of the character at pos. For example, code 3 at
        // index 7 makes the next segment indexes 8 to 10.
        segmentLength = blob[pos].code
        continue
      }
      if (lastBlob) {
        break
      }
      // Once the first blob is used up, decoding restarts on the second with its own initial
      // length and key. lastBlob makes the loop stop after that one.
      blob = ""
      length = blob.length
      segmentLength = 2
      key = 46
      pos = -1
      lastBlob = true
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a one-character segment gets this extra XOR with a fixed value; longer segments pass
    // through unchanged.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x45).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    // Each character is XORed with the key combined with one of seven masks chosen by position
    // modulo 7, so the pattern repeats every seven characters. intern then returns the pooled
    // instance for equal strings.
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 38
        1 -> 61
        2 -> 15
        3 -> 112
        4 -> 100
        5 -> 75
        else -> 69
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
