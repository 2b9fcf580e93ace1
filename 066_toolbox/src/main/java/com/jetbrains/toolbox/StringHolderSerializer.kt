/*
 * Turns AccountSwitchState into a structure of one string element and back again. init decodes a
 * name table from length-prefixed chunks via prepareChars and decodeChars. The descriptor built
 * there takes its serial name and element name from that table. serialize leaves the field writes
 * to AccountSwitchState.write inside a beginStructure/endStructure pair. deserialize reads the
 * string itself and passes it to the constructor along with a presence bitmask.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
object StringHolderSerializer : GeneratedSerializer<AccountSwitchState> {
  private val strings: Array<String>
  override val descriptor: SerialDescriptor
  
  init {
    // The names are stored as two encrypted blocks of chunks, each chunk preceded by its length.
    val decoded = arrayOfNulls<String>(5)
    var cnt = 0
    var blob = ""
    var len = "".length
    var ch = '\u0005'
    var idx = -1
    var iv = 56
    var secondBlock = false
    while (true) {
      ++idx
      // Each pass decodes the ch.code chars after the length char with key iv and then advances
      // past them. The second block restarts with key 12.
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
      iv = 12
      secondBlock = true
    }
    @Suppress("UNCHECKED_CAST")
    val str = decoded as Array<String>
    strings = str
    // Slot 4 is the serial name and slot 1 names the one required element, index 0.
    val serialDesc = PluginGeneratedSerialDescriptor(str[4], this, 1)
    serialDesc.addElement(str[1], false)
    descriptor = serialDesc
  }
  
  override fun typeParametersSerializers(): Array<KSerializer<*>> {
    return super.typeParametersSerializers()
  }
  
  /**
   * Index 0 is a string, matching the descriptor's single element.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf<KSerializer<*>>(StringSerializer)
  }
  
  override fun serialize(capturedKClass: Encoder, p: AccountSwitchState) {
    val serialDesc = descriptor
    val output = capturedKClass.beginStructure(serialDesc)
    AccountSwitchState.write(p, output, serialDesc)
    output.endStructure(serialDesc)
  }
  
  override fun deserialize(p: Decoder): AccountSwitchState {
    var seen0: Int
    var p1: String?
    p1 = null
    val strings: Array<String>?
    seen0 = 0
    strings = ApplicationStrings.getDecodedStrings()
    val serialDesc = descriptor
    val structDecoder = p.beginStructure(serialDesc)
    run decoding@{
      if (structDecoder.decodeSequentially()) {
        p1 = structDecoder.decodeStringElement(serialDesc, 0)
        seen0 = Integer.MAX_VALUE
        if (strings == null) return@decoding
      }
      while (true) {
        val index = structDecoder.decodeElementIndex(serialDesc)
        if (index == -1) break
        if (index == 0) {
          p1 = structDecoder.decodeStringElement(serialDesc, 0)
          seen0 = seen0 or 1
          if (strings == null) continue
          break
        }
        throw UnknownFieldException(index)
      }
    }
    structDecoder.endStructure(serialDesc)
    return AccountSwitchState(seen0, p1, null)
  }
  
  private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a one-character chunk changes here: its char is XORed with 0x7d.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x7d).toChar()
    }
    return chars
  }
  
  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // With key 56, index 3 (3 % 7 = 3) uses 56 xor 124 = 68. The results are interned.
      val mask = when (i % 7) {
        0 -> 73
        1 -> 69
        2 -> 18
        3 -> 124
        4 -> 12
        5 -> 106
        else -> 125
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
