/*
 * Reads and writes ProductInfo2 with kotlinx.serialization as a structure of 19 elements whose
 * names come from a table decoded at start-up. Writing is handed to ProductInfo2.Companion.write.
 * Reading fills one local per element, either in fixed order or by index, and records which
 * elements arrived in a bitmask. The mask and the values are then passed to a ProductInfo2
 * constructor. The descriptor order, the decode branches, the constructor arguments and
 * childSerializers must all use the same index numbering.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)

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
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

public object ItemSerializer6 : GeneratedSerializer<ProductInfo2> {
  /**
   * Declared before descriptor because object properties initialise top to bottom and descriptor
   * reads this table while it is built.
   */
  private val strings = decodeStrings()
  /**
   * The serial name is strings[22]. The order of the addElement calls fixes element indices 0 to
   * 18, and the boolean marks an element optional. Names are drawn from the table out of order, so
   * index 0 is strings[11], not strings[0].
   */
  public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[22],
      this, 19).apply {
    this.addElement(strings[11], false)
    this.addElement(strings[5], false)
    this.addElement(strings[6], true)
    this.addElement(strings[7], true)
    this.addElement(strings[18], true)
    this.addElement(strings[20], true)
    this.addElement(strings[19], true)
    this.addElement(strings[13], true)
    this.addElement(strings[8], true)
    this.addElement(strings[4], false)
    this.addElement(strings[10], false)
    this.addElement(strings[9], false)
    this.addElement(strings[12], false)
    this.addElement(strings[1], true)
    this.addElement(strings[0], true)
    this.addElement(strings[17], true)
    this.addElement(strings[16], false)
    this.addElement(strings[2], true)
    this.addElement(strings[3], true)
  }

  /**
   * The structure must be opened before write is called and closed after it, using the same
   * descriptor.
   */
  public override fun serialize(encoder: Encoder, value: ProductInfo2): Unit {
    val output: CompositeEncoder = encoder.beginStructure(this.descriptor)
    ProductInfo2.Companion.write(value, output, this.descriptor)
    output.endStructure(this.descriptor)
  }

  public override fun deserialize(decoder: Decoder): ProductInfo2 {
    var index: Int
    // Bit i is set when element i is decoded. For example, element 4 sets 0x10 and element 18 sets
    // 0x40000.
    var seen = 0
    val input: CompositeDecoder = decoder.beginStructure(this.descriptor)
    var local0: String? = null
    var local2: String? = null
    var local4: StringPair4? = null
    var local6: String? = null
    var local10: Int = 0
    var local12: String? = null
    var local14: String? = null
    var local16: String? = null
    var local18: String? = null
    var local20: String? = null
    var local22: String? = null
    var local24: ChannelOrder? = null
    var local26: ServiceEndpoint? = null
    var local28: Descriptor? = null
    var local30: LicenseInfo? = null
    var local32: HtmlOption? = null
    var local34: ToolEntry? = null
    var local36: ProductDescriptor2? = null
    var local38: InstallArguments? = null
    // When the format promises every element in index order, all 19 are read directly and no
    // indices are requested.
    if (input.decodeSequentially()) {
      local0 = input.decodeStringElement(this.descriptor, 0)
      local2 = input.decodeStringElement(this.descriptor, 1)
      // Index 2 may legitimately be null, so the nullable variant is used here and at 13, 14, 15,
      // 17 and 18.
      local4 = input.decodeNullableSerializableElement(this.descriptor, 2, StringPairSerializer5)
      local6 = input.decodeStringElement(this.descriptor, 3)
      local10 = input.decodeIntElement(this.descriptor, 4)
      local12 = input.decodeStringElement(this.descriptor, 5)
      local14 = input.decodeStringElement(this.descriptor, 6)
      local16 = input.decodeStringElement(this.descriptor, 7)
      local18 = input.decodeStringElement(this.descriptor, 8)
      local20 = input.decodeStringElement(this.descriptor, 9)
      // local24 holds index 10 and local22 holds index 11; the constructor call below lists them
      // in index order, not name order.
      local24 = input.decodeSerializableElement(this.descriptor, 10, ChannelOrderSerializer)
      local22 = input.decodeStringElement(this.descriptor, 11)
      local26 = input.decodeSerializableElement(this.descriptor, 12, ItemSerializer2)
      local28 = input.decodeNullableSerializableElement(this.descriptor, 13, ContainerSerializer2)
      local30 = input.decodeNullableSerializableElement(this.descriptor, 14, LicenseInfoSerializer)
      local32 = input.decodeNullableSerializableElement(this.descriptor, 15, HtmlOptionSerializer)
      local34 = input.decodeSerializableElement(this.descriptor, 16, ObjectSerializer)
      local36 = input.decodeNullableSerializableElement(this.descriptor, 17, ConfigSerializer)
      local38 = input.decodeNullableSerializableElement(this.descriptor, 18, ThreeListsSerializer)
      // Int.MAX_VALUE sets every low bit, which marks all 19 elements as present.
      seen = Int.MAX_VALUE
    } else {
      loop@ while(true) {
        // Returns the index of the next element the input holds, in any order, or DECODE_DONE once
        // the structure is exhausted.
        index = input.decodeElementIndex(this.descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> {
            break@loop
          }

          0 -> {
            local0 = input.decodeStringElement(this.descriptor, 0)
            seen = seen or 0x1
          }

          1 -> {
            val tmp0_set_1 = input.decodeStringElement(this.descriptor, 1)
            local2 = tmp0_set_1
            seen = seen or 0x2
          }

          2 -> {
            // The value decoded so far is handed to the decoder as the previous value in case this
            // element appears more than once.
            val tmp1_set_3 = input.decodeNullableSerializableElement(this.descriptor, 2,
                StringPairSerializer5, local4)
            local4 = tmp1_set_3
            seen = seen or 0x4
          }

          3 -> {
            val tmp2_set_5 = input.decodeStringElement(this.descriptor, 3)
            local6 = tmp2_set_5
            seen = seen or 0x8
          }

          4 -> {
            val tmp3_set_7 = input.decodeIntElement(this.descriptor, 4)
            local10 = tmp3_set_7
            seen = seen or 0x10
          }

          5 -> {
            val tmp4_set_11 = input.decodeStringElement(this.descriptor, 5)
            local12 = tmp4_set_11
            seen = seen or 0x20
          }

          6 -> {
            val tmp5_set_13 = input.decodeStringElement(this.descriptor, 6)
            local14 = tmp5_set_13
            seen = seen or 0x40
          }

          7 -> {
            val tmp6_set_15 = input.decodeStringElement(this.descriptor, 7)
            local16 = tmp6_set_15
            seen = seen or 0x80
          }

          8 -> {
            val tmp7_set_17 = input.decodeStringElement(this.descriptor, 8)
            local18 = tmp7_set_17
            seen = seen or 0x100
          }

          9 -> {
            val tmp8_set_19 = input.decodeStringElement(this.descriptor, 9)
            local20 = tmp8_set_19
            seen = seen or 0x200
          }

          10 -> {
            val tmp9_set_21 = input.decodeSerializableElement(this.descriptor, 10,
                ChannelOrderSerializer, local24)
            local24 = tmp9_set_21
            seen = seen or 0x400
          }

          11 -> {
            val tmp10_set_25 = input.decodeStringElement(this.descriptor, 11)
            local22 = tmp10_set_25
            seen = seen or 0x800
          }

          12 -> {
            val tmp11_set_27 = input.decodeSerializableElement(this.descriptor, 12,
                ItemSerializer2, local26)
            local26 = tmp11_set_27
            seen = seen or 0x1000
          }

          13 -> {
            val tmp12_set_29 = input.decodeNullableSerializableElement(this.descriptor, 13,
                ContainerSerializer2, local28)
            local28 = tmp12_set_29
            seen = seen or 0x2000
          }

          14 -> {
            val tmp13_set_31 = input.decodeNullableSerializableElement(this.descriptor, 14,
                LicenseInfoSerializer, local30)
            local30 = tmp13_set_31
            seen = seen or 0x4000
          }

          15 -> {
            val tmp14_set_33 = input.decodeNullableSerializableElement(this.descriptor, 15,
                HtmlOptionSerializer, local32)
            local32 = tmp14_set_33
            seen = seen or 0x8000
          }

          16 -> {
            val tmp15_set_35 = input.decodeSerializableElement(this.descriptor, 16,
                ObjectSerializer, local34)
            local34 = tmp15_set_35
            seen = seen or 0x10000
          }

          17 -> {
            val tmp16_set_37 = input.decodeNullableSerializableElement(this.descriptor, 17,
                ConfigSerializer, local36)
            local36 = tmp16_set_37
            seen = seen or 0x20000
          }

          18 -> {
            val tmp17_set_39 = input.decodeNullableSerializableElement(this.descriptor, 18,
                ThreeListsSerializer, local38)
            local38 = tmp17_set_39
            seen = seen or 0x40000
          }

          else -> {
            // Any index outside 0 to 18 aborts decoding of the whole structure.
            throw UnknownFieldException(index)
          }
        }
      }
    }
    // Closes the structure opened above; it runs after both the sequential and the indexed branch.
    input.endStructure(this.descriptor)
    // Arguments are the seen mask followed by the 19 values in index order, with null filling the
    // last parameter. Elements that never appeared stay null, or 0 for the Int at index 4.
    return ProductInfo2(seen, local0, local2, local4, local6, local10, local12, local14, local16,
        local18, local20, local24, local22, local26, local28, local30, local32, local34, local36,
        local38, null)
  }

  /**
   * Entry i is the serializer for element i. The entries marked nullable match the indices that
   * deserialize reads with decodeNullableSerializableElement.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer,
      StringSerializer, StringPairSerializer5.nullable, StringSerializer,
      IntSerializer, StringSerializer, StringSerializer, StringSerializer, StringSerializer,
      StringSerializer, ChannelOrderSerializer, StringSerializer, ItemSerializer2,
      ContainerSerializer2.nullable, LicenseInfoSerializer.nullable,
      HtmlOptionSerializer.nullable, ObjectSerializer,
      ConfigSerializer.nullable, ThreeListsSerializer.nullable)

  /**
   * Same scheme as the other decoder in this package but with a different per-position table. For
   * example, i = 8 gives i % 7 = 1, so that char is XORed with key xor 60. Interning makes equal
   * decoded names share one instance.
   */
  private fun decodeString(key: Int, cs: CharArray): String {
    for (i in cs.indices) {
      cs[i] = (cs[i].code xor (key xor when (i % 7) {
        0 -> 50
        1 -> 60
        2 -> 25
        3 -> 54
        4 -> 62
        5 -> 21
        else -> 88
      })).toChar()
    }
    return (String(cs)).intern()
  }

  // Two packed blobs; the first segment's length is given, every later segment is preceded
  // by a char holding its length.
  private fun decodeStrings(): Array<String> {
    // There are 23 slots, one per table entry up to strings[22], the highest index used by the
    // descriptor.
    val strings = arrayOfNulls<String>(23)
    var count = 0
    var s = ""
    var len = s.length
    // The first blob starts with a 9-char segment decoded with key 75; the second starts with a
    // 5-char segment decoded with key 79.
    var segmentLength = 9
    var key = 75
    // Starting at -1 lets the pos++ at the loop top land on 0 the first time; on later passes the
    // same increment steps past the length char.
    var pos = -1
    var lastBlob = false
    while (true) {
      // Trace: pos becomes 0, chars 0..8 are decoded, pos moves to 9, and the char at 9 gives the
      // next length L; the next pass reads from 10 up to 10 + L.
      pos++
      strings[count++] = decodeString(key, xorChars(s.substring(pos, pos + segmentLength)))
      pos += segmentLength
      // Remaining chars mean another length-prefixed segment follows in the same blob.
      if (pos < len) {
        segmentLength = s[pos].code
        continue
      }
      // Both blobs are consumed only after the second blob's last segment has been decoded.
      if (lastBlob) {
        break
      }
      // Switches to the second blob, resetting length, key and position, and appends its strings
      // after the first blob's.
      s = ""
      len = s.length
      segmentLength = 5
      key = 79
      pos = -1
      lastBlob = true
    }
    // The unchecked cast treats every slot as a non-null String, so the segments of both blobs
    // together must fill all 23 slots.
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
  }

  /**
   * Only an array shorter than two has its first char XORed with 88; longer input is returned
   * unchanged before decodeString runs.
   */
  private fun xorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if ((cs.size < 2)) {
      cs[0] = (cs[0].code xor 88).toChar()
    }
    return cs
  }
}
