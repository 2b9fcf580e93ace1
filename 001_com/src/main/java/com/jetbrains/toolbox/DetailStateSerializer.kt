/*
 * Serializes and deserializes VersionCheckMessage as a seven-element kotlinx structure. At load,
 * init rebuilds an eleven-entry string table, and the descriptor takes its serial name and element
 * names from that table. serialize hands field writing to VersionCheckMessage.writeSelf.
 * deserialize reads elements into locals, records each one read in a bitmask, and passes both to
 * the VersionCheckMessage constructor. Guard.getStringCache decides whether each returned index
 * reads one element or every element from that index on.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ContainerSerializer2
import com.jetbrains.toolbox.serialization.Descriptor
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
public object DetailStateSerializer : GeneratedSerializer<VersionCheckMessage> {
  /**
   * Decoded entries in the order they are produced: the first part fills the leading slots and the
   * second part the rest.
   */
  private val strings: Array<String>

  /**
   * Seven elements, all added as optional; element index i matches local i and bit 1 shl i in
   * deserialize.
   */
  override val descriptor: SerialDescriptor

  init {
    // The string table is stored in two encoded parts with different keys.
    val its = arrayOfNulls<String>(11)
    // Next free slot in its; it advances once per decoded segment.
    var last = 0
    var s0 = ""
    var len = s0.length
    // Length of the first segment. Each later length is the code of the character that follows the
    // previous segment.
    var c0 = 5
    var posa = -1
    // Loop control: 0 repeats the outer loop for the first part, 1 repeats the inner loop for the
    // second part, and 2 ends both loops.
    var taka = 0
    do {
      // Steps over the length character, or from -1 to 0 for the very first segment.
      posa++
      var subs = s0.substring(posa, posa + c0)
      var round = -1
      // Key for the first part; it becomes 4 once the second part starts.
      var k = 24
      do {
        val res = decode(k, prepareKey(subs))
        when (round) {
          0 -> {
            its[last++] = res
            posa += c0
            if (posa < len) {
              // For example, a character code of 7 makes the next 7 characters one entry.
              c0 = s0[posa].code
              taka = 1
            } else {
              taka = 2
            }
          }
          else     -> {
            its[last++] = res
            posa += c0
            if (posa < len) {
              c0 = s0[posa].code
              taka = 0
            } else {
              // The first part is used up, so position and length are reset for the second part,
              // whose first segment is 9 characters long.
              s0 = ""
              len = s0.length
              c0 = 9
              posa = -1
              taka = 1
            }
          }
        }
        if (taka == 1) {
          k = 4
          posa++
          subs = s0.substring(posa, posa + c0)
          round = 0
        }
      } while (taka == 1)
    } while (taka == 0)
    strings = its as Array<String>
    // The serial name is entry 6. The addElement order below fixes element indices 0 to 6.
    val sd = PluginGeneratedSerialDescriptor(strings[6], this, 7)
    sd.addElement(strings[1], true)
    sd.addElement(strings[2], true)
    sd.addElement(strings[9], true)
    sd.addElement(strings[5], true)
    sd.addElement(strings[7], true)
    sd.addElement(strings[4], true)
    sd.addElement(strings[8], true)
    descriptor = sd
  }

  public override fun serialize(encoder: Encoder, `value`: VersionCheckMessage) {
    // beginStructure and endStructure must bracket writeSelf so the fields land inside one
    // composite.
    val composite = encoder.beginStructure(descriptor)
    VersionCheckMessage.writeSelf(`value`, composite, descriptor)
    composite.endStructure(descriptor)
  }

  public override fun deserialize(decoder: Decoder): VersionCheckMessage {
    // Bit i is set once element i is read; for example, reading only elements 0 and 6 gives 0x01
    // or 0x40 = 0x41.
    var bitMask0: Int = 0
    var local0: Boolean = false
    var local1: String? = null
    // With a null cache the loop reads exactly one element per returned index. With a non-null
    // cache it reads through to element 6 and stops.
    val strsCopy: Array<String>? = Guard.getStringCache()
    var local2: Descriptor? = null
    var local3: Boolean = false
    var local4: List<String>? = null
    var local5: ItemBundle2? = null
    var local6: String? = null
    val inp = decoder.beginStructure(descriptor)
    var readElements = true
    // Sequential mode reads all seven elements in index order and marks every bit with
    // Int.MAX_VALUE.
    if (inp.decodeSequentially()) {
      local0 = inp.decodeBooleanElement(descriptor, 0)
      local1 = inp.decodeNullableSerializableElement(descriptor, 1, StringSerializer)
      local2 = inp.decodeNullableSerializableElement(descriptor, 2, ContainerSerializer2)
      local3 = inp.decodeBooleanElement(descriptor, 3)
      local4 = inp.decodeSerializableElement(descriptor, 4, ArrayListSerializer(StringSerializer))
      local5 = inp.decodeSerializableElement(descriptor, 5, ItemBundleSerializer)
      local6 = inp.decodeStringElement(descriptor, 6)
      bitMask0 = Int.MAX_VALUE
      // After sequential decoding, the loop runs again only when the cache is non-null.
      readElements = strsCopy != null
    }
    while (readElements) {
      val idx = inp.decodeElementIndex(descriptor)
      // With a non-null cache, every element from idx on is read and the loop ends.
      var first = idx
      when (idx) {
        -1   -> break
        0    -> {
          local0 = inp.decodeBooleanElement(descriptor, 0)
          bitMask0 = bitMask0 or 0x00000001
          if (strsCopy == null) continue
          first = 1
        }
        // Indices 1 to 6 fall through to the cascade below, which starts at first = idx.
        1, 2, 3, 4, 5, 6 -> {
        }
        else -> {
          // Any index outside 0..6 stops decoding with an exception.
          throw UnknownFieldException(idx)
        }
      }
      if (first <= 1) {
        // The current value is passed as previousValue for the decoder to use when the element
        // appears again.
        local1 = inp.decodeNullableSerializableElement(descriptor, 1, StringSerializer, local1)
        bitMask0 = bitMask0 or 0x00000002
        if (strsCopy == null) continue
      }
      if (first <= 2) {
        local2 = inp.decodeNullableSerializableElement(descriptor, 2, ContainerSerializer2, local2)
        bitMask0 = bitMask0 or 0x00000004
        if (strsCopy == null) continue
      }
      if (first <= 3) {
        local3 = inp.decodeBooleanElement(descriptor, 3)
        bitMask0 = bitMask0 or 0x00000008
        if (strsCopy == null) continue
      }
      if (first <= 4) {
        local4 = inp.decodeSerializableElement(descriptor, 4, ArrayListSerializer(StringSerializer), local4)
        bitMask0 = bitMask0 or 0x00000010
        if (strsCopy == null) continue
      }
      if (first <= 5) {
        local5 = inp.decodeSerializableElement(descriptor, 5, ItemBundleSerializer, local5)
        bitMask0 = bitMask0 or 0x00000020
        if (strsCopy == null) continue
      }
      // Reached for index 6, or after any earlier element when the cache is non-null.
      local6 = inp.decodeStringElement(descriptor, 6)
      bitMask0 = bitMask0 or 0x00000040
      if (strsCopy != null) break
    }

    inp.endStructure(descriptor)
    return VersionCheckMessage(bitMask0, local0, local1, local2, local3, local4, local5, local6,
        null)
  }

  /**
   * Order and nullability must match the descriptor: elements 1 and 2 are nullable and element 4
   * is a list of strings.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(BooleanSerializer, StringSerializer.nullable,
      ContainerSerializer2.nullable, BooleanSerializer, ArrayListSerializer(StringSerializer), ItemBundleSerializer, StringSerializer)

  /**
   * Copies a segment into a mutable array for decode; a one-character segment first has its
   * character XORed with 111.
   */
  private fun prepareKey(str: String): CharArray {
    var last = 0
    val bits = str.toCharArray()
    if (bits.size < 2) {
      bits[last] = (bits[last].code xor 111).toChar()
    }
    return bits
  }

  // Decodes one entry of the string table.
  private fun decode(
    key: Int,
    bits: CharArray,
  ): String {
    // Each character is XORed in place with key xor a mask that cycles every 7 positions. The
    // result is interned, so equal entries share one instance.
    val len = bits.size
    var life = 0
    while (true) {
      if (len <= life) {
        val retV = String(bits)
        return (retV as java.lang.String).intern()
      }
      val abc = bits[life]
      // For example, at index 8, 8 % 7 = 1 picks 65, and with key 24 the character is XORed with
      // 24 xor 65 = 89.
      val bca = when (life % 7) {
        0    -> 26
        1    -> 65
        2    -> 99
        3    -> 82
        4    -> 66
        5    -> 107
        else -> 111
      }
      bits[life] = (abc.code xor (key xor bca)).toChar()
      life++
    }
  }
}
