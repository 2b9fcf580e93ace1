/*
 * Serializes StopAction as a structure with one required string element through
 * kotlinx.serialization. Its serial name and element name are entries 4 and 3 of a five-entry
 * table built by decodeStrings at initialisation. Writing is delegated to StopAction.write.
 * Reading collects the single string and a presence mask, then calls the StopAction constructor
 * with both.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object SingleValueSerializer : GeneratedSerializer<StopAction> {
  private val stringTable: Array<String?> = decodeStrings()
  override val descriptor: SerialDescriptor
  init {
    // The last argument declares exactly one element.
    descriptor = PluginGeneratedSerialDescriptor(stringTable[4]!!, this, 1).apply {
      addElement(stringTable[3]!!, false)
    }
  }
  override fun serialize(encoder: Encoder, value: StopAction) = with(encoder) {
    val cDesc = descriptor
    val subEncoder = beginStructure(cDesc)
    StopAction.write(value, subEncoder, cDesc)
    subEncoder.endStructure(cDesc)
  }
  override fun deserialize(decoder: Decoder): StopAction = with(decoder) {
    // a non-null token table takes the alternative branches below
    val st = ConfigBase.stringTable
    // Becomes 1 once element 0 is read by index, or Int.MAX_VALUE on the sequential path.
    var exists = 0
    val cDesc = descriptor
    var t0: String? = null
    val subDecoder = beginStructure(cDesc)
    decode@ do {
      if (subDecoder.decodeSequentially()) {
        t0 = subDecoder.decodeStringElement(cDesc, 0)
        exists = Int.MAX_VALUE
        if (st == null) break@decode
      }
      loop@ while (true) {
        when (val i0 = subDecoder.decodeElementIndex(cDesc)) {
          -1 -> break@loop
          0 -> {
            t0 = subDecoder.decodeStringElement(cDesc, 0)
            exists = exists or 1.shl(0)
            // With a null table, the loop asks for the next index and ends on -1; otherwise the
            // break below ends it right after element 0.
            if (st == null) continue@loop
          }
          else -> throw UnknownFieldException(i0)
        }
        break@loop
      }
    } while (false)
    subDecoder.endStructure(cDesc)
    StopAction(exists, t0)
  }
  override fun childSerializers(): Array<out KSerializer<*>> {
    val stringSerializer0 = String.serializer()
    return arrayOf(stringSerializer0)
  }

  private fun decodeStrings(): Array<String?> {
    // Sized for five chunks across both blobs; any more would run past the array.
    val out = arrayOfNulls<String>(5)
    var count = 0
    // each blob holds chunks prefixed by their length; the first chunk's length is fixed
    for ((blob, key, firstLength) in listOf(Triple("", 50, 5), Triple("", 90, 2))) {
      // pos indexes into the current blob, and chunkLength starts at the fixed first length given
      // in the Triple.
      var pos = 0
      var chunkLength = firstLength
      while (true) {
        out[count++] = decode(key, blob.substring(pos, pos + chunkLength))
        pos += chunkLength
        if (pos >= blob.length) break
        chunkLength = blob[pos++].code
      }
    }
    return out
  }

  private fun decode(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    // A one-char chunk has its char XORed once here and again in the loop below.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x5f).toChar()
    for (i1 in chars.indices) {
      val id = when (i1 % 7) {
        0 -> 69
        1 -> 115
        2 -> 77
        3 -> 38
        4 -> 27
        5 -> 14
        else -> 95
      }
      // The XOR pattern repeats every seven chars, combining key with the constant for i1 % 7.
      chars[i1] = (chars[i1].code xor (key xor id)).toChar()
    }
    return String(chars).intern()
  }
}
