/*
 * Serializes and deserializes ConnectionMessage as a two-element kotlinx structure: element 0 is
 * an AppDescriptor and element 1 is a ConfirmationDialogData. At load, init rebuilds a six-entry
 * string table and names the descriptor from it. serialize delegates field writing to
 * ConnectionMessage.writeSelf. deserialize collects both elements and a bitmask of which were
 * read, then builds the message. Guard.getStringCache decides whether reading element 0 also reads
 * element 1.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ConfirmationDialogData
import com.jetbrains.toolbox.serialization.ConfirmationDialogDataSerializer
import com.jetbrains.toolbox.serialization.ConnectionInfoSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
public object FeedStateSerializer2 : GeneratedSerializer<ConnectionMessage> {
  private val strings: Array<String>

  /**
   * Both elements are added as required (false), unlike the optional elements of other generated
   * descriptors.
   */
  override val descriptor: SerialDescriptor

  init {
    // The string table is stored in two encoded parts with different keys.
    val its = arrayOfNulls<String>(6)
    var last = 0
    var s0 = ""
    var len = s0.length
    // Length of the first segment; later lengths come from the character code after each segment.
    var c0 = 7
    var posa = -1
    var taka = 0
    do {
      posa++
      var subs = s0.substring(posa, posa + c0)
      var round = -1
      // Key for the first part; it becomes 40 for the second part.
      var k = 90
      do {
        val res = decode(k, prepareKey(subs))
        when (round) {
          0 -> {
            its[last++] = res
            posa += c0
            if (posa < len) {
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
              s0 = ""
              len = s0.length
              // The first segment of the second part is 17 characters long.
              c0 = 17
              posa = -1
              taka = 1
            }
          }
        }
        if (taka == 1) {
          k = 40
          posa++
          subs = s0.substring(posa, posa + c0)
          round = 0
        }
      } while (taka == 1)
    } while (taka == 0)
    strings = its as Array<String>
    // The serial name is entry 3 and the element names are entries 1 and 4, in index order.
    val sd = PluginGeneratedSerialDescriptor(strings[3], this, 2)
    sd.addElement(strings[1], false)
    sd.addElement(strings[4], false)
    descriptor = sd
  }

  public override fun serialize(encoder: Encoder, `value`: ConnectionMessage) {
    // writeSelf must run between beginStructure and endStructure.
    val composite = encoder.beginStructure(descriptor)
    ConnectionMessage.writeSelf(`value`, composite, descriptor)
    composite.endStructure(descriptor)
  }

  public override fun deserialize(decoder: Decoder): ConnectionMessage {
    // Bit 0 marks element 0 and bit 1 marks element 1; reading both gives 0x03.
    var bitMask0: Int = 0
    var local0: AppDescriptor? = null
    var local1: ConfirmationDialogData? = null
    // With a non-null cache, decoding index 0 falls through to also read element 1 and then leaves
    // the loop.
    val strsCopy: Array<String>? = Guard.getStringCache()
    val inp = decoder.beginStructure(descriptor)
    var readElements = true
    if (inp.decodeSequentially()) {
      local0 = inp.decodeSerializableElement(descriptor, 0, ConnectionInfoSerializer)
      local1 = inp.decodeSerializableElement(descriptor, 1, ConfirmationDialogDataSerializer)
      // Sequential mode reads both elements in order and marks all bits as set.
      bitMask0 = Int.MAX_VALUE
      readElements = strsCopy != null
    }
    while (readElements) {
      val index = inp.decodeElementIndex(descriptor)
      when (index) {
        -1   -> break
        0    -> {
          local0 = inp.decodeSerializableElement(descriptor, 0, ConnectionInfoSerializer, local0)
          bitMask0 = bitMask0 or 0x00000001
          // With a null cache, each returned index reads only its own element.
          if (strsCopy == null) continue
        }
        // Index 1 falls through to the shared read of element 1 below.
        1    -> {
        }
        else -> {
          throw UnknownFieldException(index)
        }
      }
      // The previous value is handed to the decoder in case element 1 appears again.
      local1 = inp.decodeSerializableElement(descriptor, 1, ConfirmationDialogDataSerializer, local1)
      bitMask0 = bitMask0 or 0x00000002
      if (strsCopy != null) break
    }

    inp.endStructure(descriptor)
    return ConnectionMessage(bitMask0, local0, local1, null)
  }

  /**
   * Order must match the descriptor: index 0 then index 1.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(ConnectionInfoSerializer,
      ConfirmationDialogDataSerializer)

  /**
   * A one-character segment has its character XORed with 17 before decode.
   */
  private fun prepareKey(str: String): CharArray {
    var last = 0
    val bits = str.toCharArray()
    if (bits.size < 2) {
      bits[last] = (bits[last].code xor 17).toChar()
    }
    return bits
  }

  // Decodes one entry of the string table.
  private fun decode(
    key: Int,
    bits: CharArray,
  ): String {
    // XORs each character in place with key xor a mask cycling every 7 positions, then interns the
    // result.
    val len = bits.size
    var life = 0
    while (true) {
      if (len <= life) {
        val retV = String(bits)
        return (retV as java.lang.String).intern()
      }
      val abc = bits[life]
      // For example, at index 0 with key 90 the character is XORed with 90 xor 91 = 1.
      val bca = when (life % 7) {
        0    -> 91
        1    -> 27
        2    -> 17
        3    -> 83
        4    -> 114
        5    -> 50
        else -> 17
      }
      bits[life] = (abc.code xor (key xor bca)).toChar()
      life++
    }
  }
}
