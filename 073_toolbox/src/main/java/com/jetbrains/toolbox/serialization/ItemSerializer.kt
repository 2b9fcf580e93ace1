/*
 * Describes the CatalogEntry record to the serialization runtime and converts it to and from an
 * encoder or decoder. On first use, the init block decodes a table of 29 string constants. The
 * descriptor takes its type name and its 25 element names from that table. serialize hands the
 * element writes to CatalogEntry.write, bracketed by beginStructure and endStructure. deserialize
 * reads elements either in one fixed order or by index in any order. It gathers them in locals
 * plus a bit mask and builds the entry from both, so the descriptor, childSerializers and both
 * decode paths must agree on the same index for each element.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.CompositeEncoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.LinkedHashMapSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  replaceWith = ReplaceWith(expression = "", imports = arrayOf()),
  level = DeprecationLevel.HIDDEN
)
/**
 * HIDDEN deprecation keeps this object out of reach from Kotlin source while the runtime can still
 * use it; it implements GeneratedSerializer so the runtime can also ask for its child serializers.
 */
public object ItemSerializer : GeneratedSerializer<CatalogEntry> {
  /**
   * Decoded string constants.
   */
  private val strings: Array<String>

  // Assigned once in init after the string table is filled, because its type name and element
  // names come from that table.
  public override val descriptor: SerialDescriptor

  init {
    // Sized for 29 entries; each decoded segment goes to the next free slot, so the segment count
    // across both blocks decides how many slots get filled.
    val array: Array<String?> = arrayOfNulls<String>(29)
    var index: Int = 0
    var encrypted: String = ""
    var length: Int = encrypted.length
    // First segment length for the first block; later segment lengths are read from the packed
    // data itself.
    var segmentLength: Int = 7
    // Starts at -1 because each pass increments it first, skipping a length character that only
    // precedes segments after the first.
    var position: Int = -1
    // Salt for the first block; it is XORed with the per-position key in decodeString.
    var salt: Int = 89
    var lastBlock: Boolean = false
    // Two packed blocks; every segment after the first one is preceded by a character holding its length
    while (true) {
      // Moves past the length prefix, or from -1 to 0 on the first segment of a block.
      position++
      array[index++] = decodeString(salt = salt,
          chars = toCharArrayXor(st = encrypted.substring(position, position + segmentLength)))
      // Now points at the length character of the next segment, or at or past the end of the
      // block.
      position += segmentLength
      if (position < length) {
        // The character's code value is the next segment's length, used on the following pass.
        segmentLength = encrypted[position].code
        continue
      }
      // Ends only after the second block is used up; the first time the block is exhausted,
      // control falls through to load the second block.
      if (lastBlock) {
        break
      }
      encrypted = ""
      length = encrypted.length
      // The second block uses a first-segment length of 9 and salt 76 and then follows the same
      // prefix-length rule as the first block.
      segmentLength = 9
      position = -1
      salt = 76
      lastBlock = true
    }
    // The cast treats every slot as non-null; any slot the two blocks did not fill would still
    // hold null.
    @Suppress("UNCHECKED_CAST")
    strings = array as Array<String>
    // Declares 25 elements. Their order here fixes the element indices 0 to 24 used by
    // childSerializers and deserialize, so names are taken from the table in a shuffled order, not
    // by table position.
    descriptor = PluginGeneratedSerialDescriptor(strings[21], this, 25).apply {
      addElement(name = strings[5], isOptional = false)
      addElement(name = strings[15], isOptional = false)
      // Elements 2 and 3 are the only ones marked optional, so input may leave them out; every
      // other element is declared required.
      addElement(name = strings[23], isOptional = true)
      addElement(name = strings[6], isOptional = true)
      addElement(name = strings[22], isOptional = false)
      addElement(name = strings[19], isOptional = false)
      addElement(name = strings[28], isOptional = false)
      addElement(name = strings[24], isOptional = false)
      addElement(name = strings[13], isOptional = false)
      addElement(name = strings[17], isOptional = false)
      addElement(name = strings[20], isOptional = false)
      addElement(name = strings[7], isOptional = false)
      addElement(name = strings[3], isOptional = false)
      addElement(name = strings[12], isOptional = false)
      addElement(name = strings[18], isOptional = false)
      addElement(name = strings[25], isOptional = false)
      addElement(name = strings[1], isOptional = false)
      addElement(name = strings[8], isOptional = false)
      addElement(name = strings[9], isOptional = false)
      addElement(name = strings[27], isOptional = false)
      addElement(name = strings[4], isOptional = false)
      addElement(name = strings[2], isOptional = false)
      addElement(name = strings[11], isOptional = false)
      addElement(name = strings[26], isOptional = false)
      addElement(name = strings[10], isOptional = false)
    }
  }

  // CatalogEntry has no type parameters, so this keeps the interface default.
  public override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
  // One serializer per element index, in descriptor order. Entries wrapped with nullable (indices
  // 3, 13, 16 to 19 and 22) line up with the decodeNullableSerializableElement calls in
  // deserialize. The list at 20, the list at 23 and the map at 24 are built from their element
  // serializers.
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    StringSerializer,
    ItemSerializer2,
    BooleanSerializer,
    BuildInfoSerializer.nullable,
    StringSerializer,
    StringSerializer,
    BooleanSerializer,
    BooleanSerializer,
    StringSerializer,
    AppSettingsSerializer2,
    BooleanSerializer,
    BooleanSerializer,
    BooleanSerializer,
    SettingsSerializer2.nullable,
    StringSerializer,
    ProductConfigSerializer,
    TimedFeedItemSerializer.nullable,
    TimedFeedItemSerializer.nullable,
    TimedFeedItemSerializer.nullable,
    LicenseSerializers.nullable,
    ArrayListSerializer<CatalogEntry.Companion.Entry>(EntrySerializer),
    BundleSerializer,
    FeedCardSerializer.nullable,
    ArrayListSerializer<FeedCard>(FeedCardSerializer),
    LinkedHashMapSerializer<String, FeedCard>(StringSerializer,
        FeedCardSerializer)
  )

  // Opens a structure for this descriptor, lets CatalogEntry.write emit the fields, then closes
  // it; endStructure must follow the writes for the format to finish the object.
  public override fun serialize(encoder: Encoder, `value`: CatalogEntry): Unit {
    val struct: CompositeEncoder = encoder.beginStructure(descriptor = descriptor)
    // The descriptor is passed on so the write routine can use the same element indices and ask
    // the encoder whether to skip elements.
    CatalogEntry.write(`value`, output = struct, serialDesc = descriptor)
    struct.endStructure(descriptor = descriptor)
  }

  // Gathers each element into a typed local and records which ones were read in a bit mask. After
  // the structure is closed, it builds the entry through the constructor that takes that mask as
  // seen1.
  public override fun deserialize(decoder: Decoder): CatalogEntry {
    // Bit i set means element i was decoded; for example, reading indices 0, 3 and 4 gives 1 + 8 +
    // 16 = 25.
    var bitField0_0: Int = 0
    var local0: String? = null
    var local1: ProductInfo? = null
    var local2: Boolean = false
    var local3: BuildInfo? = null
    var local4: String? = null
    var local5: String? = null
    var local6: Boolean = false
    var local7: Boolean = false
    var local8: String? = null
    var local9: AppSettings? = null
    var local10: Boolean = false
    var local11: Boolean = false
    var local12: Boolean = false
    var local13: ChannelInfo? = null
    var local14: String? = null
    var local15: StatusWrapper? = null
    var local16: TimedFeedItem? = null
    var local17: TimedFeedItem? = null
    var local18: TimedFeedItem? = null
    var local19: AppManifest? = null
    var local20: List<CatalogEntry.Companion.Entry>? = null
    var local21: ProductVersion? = null
    var local22: FeedCard? = null
    var local23: List<FeedCard>? = null
    var local24: Map<String, FeedCard>? = null
    val struct: CompositeDecoder = decoder.beginStructure(descriptor = descriptor)
    // When the decoder reports sequential mode, all 25 elements arrive in index order with no
    // index calls, so every element is read exactly once.
    if (struct.decodeSequentially()) {
      local0 = struct.decodeStringElement(descriptor = descriptor, index = 0)
      local1 = struct.decodeSerializableElement(descriptor = descriptor, index = 1,
          deserializer = ItemSerializer2) as ProductInfo
      local2 = struct.decodeBooleanElement(descriptor = descriptor, index = 2)
      local3 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = 3,
          deserializer = BuildInfoSerializer) as BuildInfo?
      local4 = struct.decodeStringElement(descriptor = descriptor, index = 4)
      local5 = struct.decodeStringElement(descriptor = descriptor, index = 5)
      local6 = struct.decodeBooleanElement(descriptor = descriptor, index = 6)
      local7 = struct.decodeBooleanElement(descriptor = descriptor, index = 7)
      local8 = struct.decodeStringElement(descriptor = descriptor, index = 8)
      local9 = struct.decodeSerializableElement(descriptor = descriptor, index = 9,
          deserializer = AppSettingsSerializer2) as AppSettings
      local10 = struct.decodeBooleanElement(descriptor = descriptor, index = 10)
      local11 = struct.decodeBooleanElement(descriptor = descriptor, index = 11)
      local12 = struct.decodeBooleanElement(descriptor = descriptor, index = 12)
      local13 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = 13,
          deserializer = SettingsSerializer2) as ChannelInfo?
      local14 = struct.decodeStringElement(descriptor = descriptor, index = 14)
      local15 = struct.decodeSerializableElement(descriptor = descriptor, index = 15,
          deserializer = ProductConfigSerializer) as StatusWrapper
      local16 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = 16,
          deserializer = TimedFeedItemSerializer) as TimedFeedItem?
      local17 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = 17,
          deserializer = TimedFeedItemSerializer) as TimedFeedItem?
      local18 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = 18,
          deserializer = TimedFeedItemSerializer) as TimedFeedItem?
      local19 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = 19,
          deserializer = LicenseSerializers) as AppManifest?
      local20 = struct.decodeSerializableElement(descriptor = descriptor, index = 20,
          deserializer = ArrayListSerializer<CatalogEntry.Companion.Entry>(EntrySerializer))
          as List<CatalogEntry.Companion.Entry>
      local21 = struct.decodeSerializableElement(descriptor = descriptor, index = 21,
          deserializer = BundleSerializer) as ProductVersion
      local22 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = 22,
          deserializer = FeedCardSerializer) as FeedCard?
      local23 = struct.decodeSerializableElement(descriptor = descriptor, index = 23,
          deserializer = ArrayListSerializer<FeedCard>(FeedCardSerializer)) as List<FeedCard>
      local24 = struct.decodeSerializableElement(descriptor = descriptor, index = 24, deserializer =
          LinkedHashMapSerializer<String, FeedCard>(StringSerializer,
          FeedCardSerializer)) as Map<String, FeedCard>
      /**
       * All 31 low bits set, which covers bits 0 to 24, so every element counts as present.
       */
      bitField0_0 = Int.MAX_VALUE
    } else {
      // Index-driven mode: elements may come in any order, be left out, or repeat.
      loop@ while (true) {
        when (val index: Int = struct.decodeElementIndex(descriptor = descriptor)) {
          0 -> {
            local0 = struct.decodeStringElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 0))
          }
          1 -> {
            // The previous value is passed so a repeated element can be merged or replaced by the
            // deserializer; the bit is simply set again.
            local1 = struct.decodeSerializableElement(descriptor = descriptor, index = index,
                deserializer = ItemSerializer2,
                previousValue = local1) as ProductInfo
            bitField0_0 = (bitField0_0 or (1 shl 1))
          }
          2 -> {
            local2 = struct.decodeBooleanElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 2))
          }
          3 -> {
            local3 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = index,
                deserializer = BuildInfoSerializer, previousValue = local3) as BuildInfo?
            bitField0_0 = (bitField0_0 or (1 shl 3))
          }
          4 -> {
            local4 = struct.decodeStringElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 4))
          }
          5 -> {
            local5 = struct.decodeStringElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 5))
          }
          6 -> {
            local6 = struct.decodeBooleanElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 6))
          }
          7 -> {
            local7 = struct.decodeBooleanElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 7))
          }
          8 -> {
            local8 = struct.decodeStringElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 8))
          }
          9 -> {
            local9 = struct.decodeSerializableElement(descriptor = descriptor, index = index,
                deserializer = AppSettingsSerializer2, previousValue = local9) as AppSettings
            bitField0_0 = (bitField0_0 or (1 shl 9))
          }
          10 -> {
            local10 = struct.decodeBooleanElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 10))
          }
          11 -> {
            local11 = struct.decodeBooleanElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 11))
          }
          12 -> {
            local12 = struct.decodeBooleanElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 12))
          }
          13 -> {
            local13 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = index,
                deserializer = SettingsSerializer2, previousValue = local13) as ChannelInfo?
            bitField0_0 = (bitField0_0 or (1 shl 13))
          }
          14 -> {
            local14 = struct.decodeStringElement(descriptor = descriptor, index = index)
            bitField0_0 = (bitField0_0 or (1 shl 14))
          }
          15 -> {
            local15 = struct.decodeSerializableElement(descriptor = descriptor, index = index,
                deserializer = ProductConfigSerializer, previousValue = local15) as StatusWrapper
            bitField0_0 = (bitField0_0 or (1 shl 15))
          }
          16 -> {
            local16 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = index,
                deserializer = TimedFeedItemSerializer, previousValue = local16) as TimedFeedItem?
            bitField0_0 = (bitField0_0 or (1 shl 16))
          }
          17 -> {
            local17 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = index,
                deserializer = TimedFeedItemSerializer, previousValue = local17) as TimedFeedItem?
            bitField0_0 = (bitField0_0 or (1 shl 17))
          }
          18 -> {
            local18 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = index,
                deserializer = TimedFeedItemSerializer, previousValue = local18) as TimedFeedItem?
            bitField0_0 = (bitField0_0 or (1 shl 18))
          }
          19 -> {
            local19 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = index,
                deserializer = LicenseSerializers, previousValue = local19) as AppManifest?
            bitField0_0 = (bitField0_0 or (1 shl 19))
          }
          20 -> {
            local20 = struct.decodeSerializableElement(descriptor = descriptor, index = index,
                deserializer = ArrayListSerializer<CatalogEntry.Companion.Entry>(EntrySerializer),
                previousValue = local20) as List<CatalogEntry.Companion.Entry>
            bitField0_0 = (bitField0_0 or (1 shl 20))
          }
          21 -> {
            local21 = struct.decodeSerializableElement(descriptor = descriptor, index = index,
                deserializer = BundleSerializer, previousValue = local21) as ProductVersion
            bitField0_0 = (bitField0_0 or (1 shl 21))
          }
          22 -> {
            local22 = struct.decodeNullableSerializableElement(descriptor = descriptor, index = index,
                deserializer = FeedCardSerializer, previousValue = local22) as FeedCard?
            bitField0_0 = (bitField0_0 or (1 shl 22))
          }
          23 -> {
            local23 = struct.decodeSerializableElement(descriptor = descriptor, index = index,
                deserializer = ArrayListSerializer<FeedCard>(FeedCardSerializer), previousValue = local23) as List<FeedCard>
            bitField0_0 = (bitField0_0 or (1 shl 23))
          }
          24 -> {
            local24 = struct.decodeSerializableElement(descriptor = descriptor, index = index, deserializer =
                LinkedHashMapSerializer<String, FeedCard>(StringSerializer,
                FeedCardSerializer), previousValue = local24) as Map<String, FeedCard>
            bitField0_0 = (bitField0_0 or (1 shl 24))
          }
          -1 -> break@loop
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // Must be called before building the result so the decoder can check and consume the end of
    // the object.
    struct.endStructure(descriptor = descriptor)
    // Elements that never appeared keep their initial null or false, and their bits stay clear in
    // seen1. The constructor sees these through seen1, which is how left-out elements can be told
    // apart from ones that were decoded.
    return CatalogEntry(seen1 = bitField0_0, appFamily = local0, versionAndBuild = local1, active = local2,
        buildInfo = local3, minRuntimeBuildNumber = local4, platform = local5, numBuffers = local6, buffersSupported
        = local7, assetsUrl = local8, licensing = local9, channelId = local10, channelUpdateRequired = local11,
        channelStatus = local12, settings = local13, channelName = local14, config = local15, educationFeedCard =
        local16, fedorationFeedCard = local17, compatibilityFeedCard = local18, licenseNotification = local19,
        feedItems = local20, bundledProduct = local21, setupFeedCard = local22, feedCards = local23, descriptor =
        local24, serializationConstructorMarker = null)
  }

  // Applies an extra XOR with 95 only to one-character segments; longer segments are returned as
  // plain character arrays. decodeString then runs on the result in both cases.
  private fun toCharArrayXor(st: String): CharArray {
    val chars: CharArray = st.toCharArray()
    // Only a segment of length 1 passes this test, so only index 0 is transformed.
    if (chars.size < 2) {
      val index: Int = 0
      fun transform(c: Char): Char {
        val x: Int = c.code
        return (x xor 95).toChar()
      }

      chars[index] = transform(c = chars[index])
    }
    return chars
  }

  // Decodes in place by XORing each character with the salt combined with a key that cycles every
  // 7 positions.
  private fun decodeString(salt: Int, chars: CharArray): String {
    val limit: Int = chars.size
    var i: Int = 0
    while (limit > i) {
      val current: Char = chars[i]
      // Per-character key chosen by the position modulo 7
      val key: Int = when (i % 7) {
        0 -> 41
        1 -> 100
        2 -> 73
        3 -> 16
        4 -> 29
        5 -> 3
        else -> 95
      }
      // Combined key example: at position 0 with salt 89, key 41 gives 89 xor 41 = 112; at
      // position 1 with salt 76, key 100 gives 76 xor 100 = 40.
      chars[i] = (current.code xor (salt xor key)).toChar()
      i++
    }
    // Interning returns the canonical JVM instance, so equal names share one String object.
    return String(chars).intern()
  }
}
