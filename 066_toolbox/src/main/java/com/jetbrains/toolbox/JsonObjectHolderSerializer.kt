/*
 * Turns InstallFeedjet into a structure with one JsonObject element and back again. init decodes a
 * name table from length-prefixed chunks with prepareChars and decodeChars. The descriptor takes
 * both its serial name and its element name from that table, so init must finish before descriptor
 * is read. serialize delegates field writing to InstallFeedjet.writeFields, while deserialize
 * reads the single element and passes a presence bitmask to the constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
object JsonObjectHolderSerializer : GeneratedSerializer<InstallFeedjet> {
  private val strings: Array<String>
  override val descriptor: SerialDescriptor
  
  init {
    // The names are stored as two encrypted blocks of chunks, each chunk preceded by its length.
    val decoded = arrayOfNulls<String>(5)
    var cnt = 0
    var blob = ""
    var len = "".length
    var ch = '\u0007'
    var idx = -1
    var iv = 74
    var secondBlock = false
    while (true) {
      ++idx
      // Each chunk is the ch.code chars after its length char, decoded with key iv. The second
      // block restarts with length 5 and key 38.
      decoded[cnt++] = decodeChars(iv, prepareChars(blob.substring(idx, idx + ch.code)))
      idx += ch.code
      if (idx < len) {
        ch = blob[idx]
        continue
      }
      if (secondBlock) break
      blob = ""
      len = "".length
      ch = '\u0005'
      idx = -1
      iv = 38
      secondBlock = true
    }
    @Suppress("UNCHECKED_CAST")
    val str = decoded as Array<String>
    strings = str
    // Slot 4 gives the serial name and slot 2 names the sole element, index 0, which is marked
    // required.
    val serialDesc = PluginGeneratedSerialDescriptor(str[4], this, 1)
    serialDesc.addElement(str[2], false)
    descriptor = serialDesc
  }
  
  override fun typeParametersSerializers(): Array<KSerializer<*>> {
    return super.typeParametersSerializers()
  }
  
  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf<KSerializer<*>>(JsonObjectSerializer)
  }
  
  override fun serialize(capturedKClass: Encoder, p: InstallFeedjet) {
    val serialDesc = descriptor
    val output = capturedKClass.beginStructure(serialDesc)
    InstallFeedjet.writeFields(p, output, serialDesc)
    output.endStructure(serialDesc)
  }
  
  override fun deserialize(p: Decoder): InstallFeedjet {
    var seen0: Int
    val strings: Array<String>?
    var p1: JsonObject?
    p1 = null
    // Bit 1 of seen0 marks element 0 as read. The sequential path sets it, along with the other
    // bits, through Integer.MAX_VALUE.
    seen0 = 0
    strings = ApplicationStrings.getDecodedStrings()
    val serialDesc = descriptor
    val structDecoder = p.beginStructure(serialDesc)
    run decoding@{
      if (structDecoder.decodeSequentially()) {
        p1 = structDecoder.decodeSerializableElement(serialDesc, 0, JsonObjectSerializer)
        seen0 = Integer.MAX_VALUE
        if (strings == null) return@decoding
      }
      while (true) {
        val index = structDecoder.decodeElementIndex(serialDesc)
        if (index == -1) break
        if (index == 0) {
          // p1 is passed as the previous value, and it is null unless the element was already
          // read.
          p1 = structDecoder.decodeSerializableElement(serialDesc, 0, JsonObjectSerializer, p1)
          seen0 = seen0 or 1
          if (strings == null) continue
          break
        }
        throw UnknownFieldException(index)
      }
    }
    structDecoder.endStructure(serialDesc)
    return InstallFeedjet(seen0, p1, null)
  }
  
  private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-character chunks change here: their char is XORed with 0x67 before decodeChars
    // runs.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x67).toChar()
    }
    return chars
  }
  
  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask repeats every seven positions. With key 74, index 0 uses 74 xor 28 = 86, and each
      // decoded string is interned.
      val mask = when (i % 7) {
        0 -> 28
        1 -> 47
        2 -> 53
        3 -> 37
        4 -> 38
        5 -> 4
        else -> 103
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
