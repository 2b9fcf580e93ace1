/*
 * Implements a kotlinx.serialization serializer for ProductRelease with 25 elements, whose element
 * names come from a string table built at load time. The first init block fills that table by
 * XOR-decoding length-prefixed chunks. The second init block reads the table to build the
 * descriptor, so it must stay below the first, because Kotlin runs initializers in textual order.
 * serialize hands encoding to ProductRelease.write, while deserialize collects each element into a
 * local, records which indices it saw in a bitmask, and passes both to the ProductRelease
 * constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox.serialization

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
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * DeprecationLevel.HIDDEN keeps Kotlin source from calling this object by name, but the object
 * stays reachable through the serializer machinery that references it.
 */
@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = "", imports = []), level = DeprecationLevel.HIDDEN)
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
public object SettingSerializer : GeneratedSerializer<ProductRelease> {
  /**
   * Table of decoded names, read only by index in the descriptor init below; indices 0 to 28 are
   * used.
   */
  private val strings: Array<String>

  init {
    // Two encoded blobs of length-prefixed chunks, the first decoded with key 45, the second with key 63
    val decoded = arrayOfNulls<String>(29)
    // Next free slot in decoded; it goes up by one for each chunk, across both blobs.
    var count: Int = 0
    var blob: String = ""
    var key: Int = 45
    // Length of the first chunk in the current blob; every later length is read from the blob
    // itself.
    var chunkLength: Int = '\u0011'.code
    // Starts at -1 so that the increment at the top of the loop lands on position 0.
    var index: Int = -1
    while (true) {
      // Moves past the length character that was just read, so the substring starts at the chunk's
      // first payload character.
      index++
      decoded[count++] = decode(key, toChars(blob.substring(index, index + chunkLength)))
      // Now points at the character right after the chunk, which is the length prefix of the next
      // chunk if one exists.
      index += chunkLength
      if (index < blob.length) {
        // The prefix character's code is the next chunk's length, so a prefix with code 5 means
        // the next five characters form one chunk.
        chunkLength = blob[index].code
      } else if (key == 45) {
        blob = ""
        key = 63
        chunkLength = '\u0007'.code
        index = -1
      } else {
        // The end of the second blob ends decoding.
        break
      }
    }

    // The unchecked cast relies on each of the 29 slots having been filled by the loop.
    strings = decoded as Array<String>
  }

  override val descriptor: SerialDescriptor

  init {
    // Creates the descriptor with its serial name, this serializer as its generated owner, and
    // room for 25 elements. Elements get indices 0 to 24 in the order of the addElement calls, and
    // deserialize and childSerializers rely on that order.
    val serialDescriptor = PluginGeneratedSerialDescriptor(strings[16], this, 25)
    // Names are taken from the table in a fixed, non-sequential order, so reordering the table or
    // these calls changes which name goes with which index.
    serialDescriptor.addElement(strings[7], false)
    serialDescriptor.addElement(strings[3], false)
    // The second argument marks an element as optional. Only indices 2 and 3 pass true.
    serialDescriptor.addElement(strings[12], true)
    serialDescriptor.addElement(strings[15], true)
    serialDescriptor.addElement(strings[11], false)
    serialDescriptor.addElement(strings[19], false)
    serialDescriptor.addElement(strings[4], false)
    serialDescriptor.addElement(strings[23], false)
    serialDescriptor.addElement(strings[20], false)
    serialDescriptor.addElement(strings[24], false)
    serialDescriptor.addElement(strings[5], false)
    serialDescriptor.addElement(strings[13], false)
    serialDescriptor.addElement(strings[18], false)
    serialDescriptor.addElement(strings[22], false)
    serialDescriptor.addElement(strings[25], false)
    serialDescriptor.addElement(strings[10], false)
    serialDescriptor.addElement(strings[28], false)
    serialDescriptor.addElement(strings[17], false)
    serialDescriptor.addElement(strings[21], false)
    serialDescriptor.addElement(strings[6], false)
    serialDescriptor.addElement(strings[8], false)
    serialDescriptor.addElement(strings[1], false)
    serialDescriptor.addElement(strings[2], false)
    serialDescriptor.addElement(strings[9], false)
    serialDescriptor.addElement(strings[0], false)
    descriptor = serialDescriptor
  }

  /**
   * Opens a structure for the descriptor, lets ProductRelease.write emit the elements, then closes
   * the structure. Each beginStructure needs its matching endStructure.
   */
  override fun serialize(encoder: Encoder, value: ProductRelease) {
    val serialDescriptor: SerialDescriptor = descriptor
    val output: CompositeEncoder = encoder.beginStructure(serialDescriptor)
    ProductRelease.write(value, output, serialDescriptor)
    output.endStructure(serialDescriptor)
  }

  /**
   * Each element's value is kept in a local that starts as null or false, so an element that is
   * missing from the input leaves that default in place.
   */
  override fun deserialize(decoder: Decoder): ProductRelease {
    val serialDescriptor: SerialDescriptor = descriptor
    // Bitmask of elements that were decoded, where bit n means element n was read.
    var seen: Int = 0
    var firstString: String? = null
    var itemData: ItemData? = null
    var firstFlag: Boolean = false
    var itemIcon: ItemIcon? = null
    var secondString: String? = null
    var thirdString: String? = null
    var secondFlag: Boolean = false
    var thirdFlag: Boolean = false
    var fourthString: String? = null
    var itemModel: ItemModel? = null
    var fourthFlag: Boolean = false
    var fifthFlag: Boolean = false
    var sixthFlag: Boolean = false
    var itemInfo: ItemInfo? = null
    var fifthString: String? = null
    var status: StatusWrapper? = null
    var firstRef: FeedItemRef? = null
    var secondRef: FeedItemRef? = null
    var thirdRef: FeedItemRef? = null
    var rawItem: RawItem? = null
    var items: List<*>? = null
    var metadata: Metadata? = null
    var feedEntry: FeedEntry? = null
    var feedEntries: List<FeedEntry>? = null
    var feedEntryMap: Map<String, FeedEntry>? = null
    val input: CompositeDecoder = decoder.beginStructure(serialDescriptor)
    // A decoder that returns true here promises every element in index order, so all 25 are read
    // directly with no index lookups.
    if (input.decodeSequentially()) {
      firstString = input.decodeStringElement(serialDescriptor, 0)
      itemData = input.decodeSerializableElement(serialDescriptor, 1, ItemDataSerializer)
      firstFlag = input.decodeBooleanElement(serialDescriptor, 2)
      itemIcon = input.decodeNullableSerializableElement(serialDescriptor, 3, ItemIconSerializer)
      secondString = input.decodeStringElement(serialDescriptor, 4)
      thirdString = input.decodeStringElement(serialDescriptor, 5)
      secondFlag = input.decodeBooleanElement(serialDescriptor, 6)
      thirdFlag = input.decodeBooleanElement(serialDescriptor, 7)
      fourthString = input.decodeStringElement(serialDescriptor, 8)
      itemModel = input.decodeSerializableElement(serialDescriptor, 9, ItemModelSerializer)
      fourthFlag = input.decodeBooleanElement(serialDescriptor, 10)
      fifthFlag = input.decodeBooleanElement(serialDescriptor, 11)
      sixthFlag = input.decodeBooleanElement(serialDescriptor, 12)
      itemInfo = input.decodeNullableSerializableElement(serialDescriptor, 13, ItemInfoSerializer)
      fifthString = input.decodeStringElement(serialDescriptor, 14)
      status = input.decodeSerializableElement(serialDescriptor, 15, StatusWrapperSerializer)
      firstRef = input.decodeNullableSerializableElement(serialDescriptor, 16, FeedItemRefSerializer)
      secondRef = input.decodeNullableSerializableElement(serialDescriptor, 17, FeedItemRefSerializer)
      thirdRef = input.decodeNullableSerializableElement(serialDescriptor, 18, FeedItemRefSerializer)
      rawItem = input.decodeNullableSerializableElement(serialDescriptor, 19, RawItemSerializer)
      items = input.decodeSerializableElement(serialDescriptor, 20, ArrayListSerializer(ReleaseItemSerializer))
      metadata = input.decodeSerializableElement(serialDescriptor, 21, MetadataSerializer)
      feedEntry = input.decodeNullableSerializableElement(serialDescriptor, 22, FeedEntrySerializer)
      feedEntries = input.decodeSerializableElement(serialDescriptor, 23, ArrayListSerializer(FeedEntrySerializer))
      feedEntryMap = input.decodeSerializableElement(serialDescriptor, 24, LinkedHashMapSerializer(StringSerializer, FeedEntrySerializer))
      // Sets every bit, marking all elements as present after the sequential read.
      seen = Int.MAX_VALUE
    } else {
      while (true) {
        // Returns the index of the next element in the input, in any order, or DECODE_DONE when
        // the structure ends.
        val index: Int = input.decodeElementIndex(serialDescriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> break
          // Each branch decodes one element and sets bit 1 shl index. For example, index 20 sets
          // 0x100000 and index 24 sets 0x1000000.
          0 -> {
            firstString = input.decodeStringElement(serialDescriptor, 0)
            seen = seen or 1
          }
          1 -> {
            // For composite elements the value decoded so far is passed back in, so a decoder that
            // meets a repeated key can merge into the previous value instead of starting fresh.
            itemData = input.decodeSerializableElement(serialDescriptor, 1, ItemDataSerializer, itemData)
            seen = seen or 2
          }
          2 -> {
            firstFlag = input.decodeBooleanElement(serialDescriptor, 2)
            seen = seen or 4
          }
          3 -> {
            itemIcon = input.decodeNullableSerializableElement(serialDescriptor, 3, ItemIconSerializer, itemIcon)
            seen = seen or 8
          }
          4 -> {
            secondString = input.decodeStringElement(serialDescriptor, 4)
            seen = seen or 0x10
          }
          5 -> {
            thirdString = input.decodeStringElement(serialDescriptor, 5)
            seen = seen or 0x20
          }
          6 -> {
            secondFlag = input.decodeBooleanElement(serialDescriptor, 6)
            seen = seen or 0x40
          }
          7 -> {
            thirdFlag = input.decodeBooleanElement(serialDescriptor, 7)
            seen = seen or 0x80
          }
          8 -> {
            fourthString = input.decodeStringElement(serialDescriptor, 8)
            seen = seen or 0x100
          }
          9 -> {
            itemModel = input.decodeSerializableElement(serialDescriptor, 9, ItemModelSerializer, itemModel)
            seen = seen or 0x200
          }
          10 -> {
            fourthFlag = input.decodeBooleanElement(serialDescriptor, 10)
            seen = seen or 0x400
          }
          11 -> {
            fifthFlag = input.decodeBooleanElement(serialDescriptor, 11)
            seen = seen or 0x800
          }
          12 -> {
            sixthFlag = input.decodeBooleanElement(serialDescriptor, 12)
            seen = seen or 0x1000
          }
          13 -> {
            itemInfo = input.decodeNullableSerializableElement(serialDescriptor, 13, ItemInfoSerializer, itemInfo)
            seen = seen or 0x2000
          }
          14 -> {
            fifthString = input.decodeStringElement(serialDescriptor, 14)
            seen = seen or 0x4000
          }
          15 -> {
            status = input.decodeSerializableElement(serialDescriptor, 15, StatusWrapperSerializer, status)
            seen = seen or 0x8000
          }
          16 -> {
            firstRef = input.decodeNullableSerializableElement(serialDescriptor, 16, FeedItemRefSerializer, firstRef)
            seen = seen or 0x10000
          }
          17 -> {
            secondRef = input.decodeNullableSerializableElement(serialDescriptor, 17, FeedItemRefSerializer, secondRef)
            seen = seen or 0x20000
          }
          18 -> {
            thirdRef = input.decodeNullableSerializableElement(serialDescriptor, 18, FeedItemRefSerializer, thirdRef)
            seen = seen or 0x40000
          }
          19 -> {
            rawItem = input.decodeNullableSerializableElement(serialDescriptor, 19, RawItemSerializer, rawItem)
            seen = seen or 0x80000
          }
          20 -> {
            items = input.decodeSerializableElement(serialDescriptor, 20, ArrayListSerializer(ReleaseItemSerializer), items)
            seen = seen or 0x100000
          }
          21 -> {
            metadata = input.decodeSerializableElement(serialDescriptor, 21, MetadataSerializer, metadata)
            seen = seen or 0x200000
          }
          22 -> {
            feedEntry = input.decodeNullableSerializableElement(serialDescriptor, 22, FeedEntrySerializer, feedEntry)
            seen = seen or 0x400000
          }
          23 -> {
            feedEntries = input.decodeSerializableElement(serialDescriptor, 23, ArrayListSerializer(FeedEntrySerializer), feedEntries)
            seen = seen or 0x800000
          }
          24 -> {
            feedEntryMap = input.decodeSerializableElement(serialDescriptor, 24, LinkedHashMapSerializer(StringSerializer, FeedEntrySerializer), feedEntryMap)
            seen = seen or 0x1000000
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }

    // Must run before returning so that the decoder can check and consume the end of the
    // structure.
    input.endStructure(serialDescriptor)
    // The seen mask goes first and is followed by the 25 values in descriptor order, with a
    // trailing null as the last argument.
    return ProductRelease(seen, firstString, itemData, firstFlag, itemIcon, secondString, thirdString, secondFlag, thirdFlag, fourthString, itemModel, fourthFlag, fifthFlag, sixthFlag, itemInfo, fifthString, status, firstRef, secondRef, thirdRef, rawItem, items, metadata, feedEntry, feedEntries, feedEntryMap, null)
  }

  /**
   * One serializer per element in descriptor order. The .nullable wrappers at indices 3, 13, 16,
   * 17, 18, 19 and 22 match the nullable decode calls in deserialize, and the list, map and string
   * serializers match the ones used there.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf<KSerializer<*>>(
      StringSerializer,
      ItemDataSerializer,
      BooleanSerializer,
      ItemIconSerializer.nullable,
      StringSerializer,
      StringSerializer,
      BooleanSerializer,
      BooleanSerializer,
      StringSerializer,
      ItemModelSerializer,
      BooleanSerializer,
      BooleanSerializer,
      BooleanSerializer,
      ItemInfoSerializer.nullable,
      StringSerializer,
      StatusWrapperSerializer,
      FeedItemRefSerializer.nullable,
      FeedItemRefSerializer.nullable,
      FeedItemRefSerializer.nullable,
      RawItemSerializer.nullable,
      ArrayListSerializer(ReleaseItemSerializer),
      MetadataSerializer,
      FeedEntrySerializer.nullable,
      ArrayListSerializer(FeedEntrySerializer),
      LinkedHashMapSerializer(StringSerializer, FeedEntrySerializer)
    )
  }

  /**
   * Copies the chunk into a mutable array. A one-character chunk also has its single character
   * XORed with 0x39 before decode applies its own mask.
   */
  private fun toChars(chunk: String): CharArray {
    val chars: CharArray = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x39).toChar()
    }
    return chars
  }

  /**
   * XORs each character with key xor a position mask, where the mask repeats every seven
   * characters. For example, with key 45 the character at position 8 uses mask 119 (8 % 7 = 1), so
   * it is XORed with 45 xor 119 = 90.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask: Int = when (index % 7) {
        0 -> 30
        1 -> 119
        2 -> 47
        3 -> 15
        4 -> 17
        5 -> 122
        else -> 57
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // intern returns the JVM's canonical String instance for this content.
    return String(chars).intern()
  }
}
