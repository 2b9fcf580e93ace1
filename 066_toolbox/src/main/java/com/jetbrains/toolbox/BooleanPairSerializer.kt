/*
 * Turns PrivacyPolicyState into a structure of two boolean elements and back again. init decodes a
 * table of names from length-prefixed chunks through prepareChars and decodeChars. It then builds
 * the descriptor from fixed slots of that table, so it must finish before any other member runs.
 * serialize leaves the field writing to PrivacyPolicyState.write. deserialize reads the elements
 * itself and passes the constructor a bitmask of the elements it saw.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
object BooleanPairSerializer : GeneratedSerializer<PrivacyPolicyState> {
  private val strings: Array<String>
  override val descriptor: SerialDescriptor
  
  init {
    // The names are stored as two encrypted blocks of chunks, each chunk preceded by its length.
    val decoded = arrayOfNulls<String>(6)
    var cnt = 0
    var blob = ""
    var len = "".length
    var ch = '\u0007'
    var idx = -1
    var iv = 25
    var secondBlock = false
    // Each pass decodes the chunk whose length is the char ch just before it, using key iv, then
    // reads the next length char. After the first block, the state is reset with a new length and
    // key so the loop can run the second block.
    while (true) {
      ++idx
      decoded[cnt++] = decodeChars(iv, prepareChars(blob.substring(idx, idx + ch.code)))
      idx += ch.code
      if (idx < len) {
        ch = blob[idx]
        continue
      }
      if (secondBlock) break
      blob = ""
      len = "".length
      ch = '\u0007'
      idx = -1
      iv = 24
      secondBlock = true
    }
    @Suppress("UNCHECKED_CAST")
    val str = decoded as Array<String>
    strings = str
    // The serial name comes from slot 1, and slots 2 and 3 name the two required elements at
    // indices 0 and 1.
    val serialDesc = PluginGeneratedSerialDescriptor(str[1], this, 2)
    serialDesc.addElement(str[2], false)
    serialDesc.addElement(str[3], false)
    descriptor = serialDesc
  }
  
  override fun typeParametersSerializers(): Array<KSerializer<*>> {
    return super.typeParametersSerializers()
  }
  
  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf<KSerializer<*>>(BooleanSerializer, BooleanSerializer)
  }
  
  override fun serialize(capturedKClass: Encoder, p: PrivacyPolicyState) {
    val serialDesc = descriptor
    val output = capturedKClass.beginStructure(serialDesc)
    PrivacyPolicyState.write(p, output, serialDesc)
    output.endStructure(serialDesc)
  }
  
  override fun deserialize(p: Decoder): PrivacyPolicyState {
    var seen0: Int
    var p1: kotlin.Boolean
    var p2: kotlin.Boolean
    val strings: Array<String>?
    seen0 = 0
    p1 = false
    p2 = false
    strings = ApplicationStrings.getDecodedStrings()
    val serialDesc = descriptor
    val structDecoder = p.beginStructure(serialDesc)
    run decoding@{
      if (structDecoder.decodeSequentially()) {
        p1 = structDecoder.decodeBooleanElement(serialDesc, 0)
        p2 = structDecoder.decodeBooleanElement(serialDesc, 1)
        seen0 = Integer.MAX_VALUE
        if (strings == null) return@decoding
      }
      while (true) {
        val index = structDecoder.decodeElementIndex(serialDesc)
        if (index == -1) break
        if (index == 0) {
          p1 = structDecoder.decodeBooleanElement(serialDesc, 0)
          seen0 = seen0 or 1
          if (strings == null) continue
        } else if (index != 1) {
          throw UnknownFieldException(index)
        }
        p2 = structDecoder.decodeBooleanElement(serialDesc, 1)
        seen0 = seen0 or 2
        if (strings != null) break
      }
    }
    structDecoder.endStructure(serialDesc)
    return PrivacyPolicyState(seen0, p1, p2, null)
  }
  
  private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-character chunks change here: their char is XORed with 0x27 before decodeChars
    // applies the position mask.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x27).toChar()
    }
    return chars
  }
  
  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask repeats every seven positions. With key 25, the char at index 8 (8 % 7 = 1) is
      // XORed with 25 xor 104 = 113.
      val mask = when (i % 7) {
        0 -> 45
        1 -> 104
        2 -> 121
        3 -> 69
        4 -> 64
        5 -> 123
        else -> 39
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
