/*
 * Maps UpdateRequest onto a two-string structure for kotlinx.serialization, taking its serial name
 * from entry 5 and its element names from entries 3 and 4 of a table decoded once at
 * initialisation. Writing is delegated to UpdateRequest.write between beginStructure and
 * endStructure. Reading collects both strings plus a presence mask and builds UpdateRequest from
 * them, and whether ConfigBase.stringTable is null shapes how the elements are walked.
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
object LabelPairSerializer : GeneratedSerializer<UpdateRequest> {
  /**
   * Initialized before the init block below, which depends on it; a null entry there fails the !!
   * assertion while the object initializes.
   */
  private val stringTable: Array<String?> = decodeStrings()
  override val descriptor: SerialDescriptor
  init {
    descriptor = PluginGeneratedSerialDescriptor(stringTable[5]!!, this, 2).apply {
      addElement(stringTable[3]!!, false)
      addElement(stringTable[4]!!, false)
    }
  }
  override fun serialize(encoder: Encoder, value: UpdateRequest) = with(encoder) {
    val cDesc = descriptor
    val subEncoder = beginStructure(cDesc)
    UpdateRequest.write(value, subEncoder, cDesc)
    subEncoder.endStructure(cDesc)
  }
  override fun deserialize(decoder: Decoder): UpdateRequest = with(decoder) {
    // This presence mask goes to the UpdateRequest constructor: it is 1 after only element 0, 2
    // after only element 1, and 3 after both.
    var exists = 0
    val cDesc = descriptor
    // a non-null token table takes the alternative branches below
    val st = ConfigBase.stringTable
    var t0: String? = null; var t1: String? = null
    val subDecoder = beginStructure(cDesc)
    decode@ do {
      if (subDecoder.decodeSequentially()) {
        t0 = subDecoder.decodeStringElement(cDesc, 0)
        t1 = subDecoder.decodeStringElement(cDesc, 1)
        exists = Int.MAX_VALUE
        if (st == null) break@decode
      }
      loop@ while (true) {
        when (val i0 = subDecoder.decodeElementIndex(cDesc)) {
          -1 -> break@loop
          0 -> {
            t0 = subDecoder.decodeStringElement(cDesc, 0)
            exists = exists or 1.shl(0)
            // With a null table, control returns to decodeElementIndex; otherwise it falls through
            // and reads element 1 without asking for its index.
            if (st == null) continue@loop
          }
          1 -> {}
          else -> throw UnknownFieldException(i0)
        }
        t1 = subDecoder.decodeStringElement(cDesc, 1)
        exists = exists or 1.shl(1)
        // A non-null table ends the loop after element 1, while a null one keeps reading indices
        // until -1.
        if (st != null) break@loop
      }
    } while (false)
    subDecoder.endStructure(cDesc)
    UpdateRequest(exists, t0, t1)
  }
  override fun childSerializers(): Array<out KSerializer<*>> {
    val stringSerializer0 = String.serializer()
    val stringSerializer1 = String.serializer()
    return arrayOf(stringSerializer0, stringSerializer1)
  }

  private fun decodeStrings(): Array<String?> {
    val out = arrayOfNulls<String>(6)
    var count = 0
    // each blob holds chunks prefixed by their length; the first chunk's length is fixed
    for ((blob, key, firstLength) in listOf(Triple("", 112, 7), Triple("", 88, 7))) {
      var pos = 0
      var chunkLength = firstLength
      while (true) {
        out[count++] = decode(key, blob.substring(pos, pos + chunkLength))
        pos += chunkLength
        if (pos >= blob.length) break
        // Reads one char, uses its code as the next chunk's length, and advances past it.
        chunkLength = blob[pos++].code
      }
    }
    return out
  }

  private fun decode(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    // Single-char chunks get an extra XOR on their only char before the position-based pass.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x5d).toChar()
    for (i1 in chars.indices) {
      val id = when (i1 % 7) {
        0 -> 11
        1 -> 42
        2 -> 50
        3 -> 6
        4 -> 41
        5 -> 52
        else -> 93
      }
      chars[i1] = (chars[i1].code xor (key xor id)).toChar()
    }
    return String(chars).intern()
  }
}
