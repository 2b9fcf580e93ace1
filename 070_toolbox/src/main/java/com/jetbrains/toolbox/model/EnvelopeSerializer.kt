/*
 * Converts ReleaseInfo to and from an encoder or decoder as two fields: a PageBundle at index 0
 * and an UpdateConfig at index 1. The strings used by the descriptor come from a table rebuilt
 * once, when the object is initialised, by XOR-unscrambling. serialize opens the encoder with the
 * descriptor, lets ReleaseInfo.write emit the fields and closes with a(descriptor). deserialize
 * reads fields into locals, sets one bit in a mask for each field seen and passes the mask to
 * ReleaseInfo's four-argument constructor.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import com.jetbrains.toolbox.BaseMessage
import kotlin.aA
import kotlin.oA
import kotlin.oS

@oA(a = "This synthesized declaration should not be used directly", b = oS(a = "", b = []), c = aA.HIDDEN)
object EnvelopeSerializer : HL<ReleaseInfo> {
  // String table decoded from two scrambled blobs; every chunk after the first is preceded by its length.
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(6)
    var count = 0
    var blob = ""
    var blobLength = blob.length
    // Only the first chunk uses this fixed length; each later length is the char code read at pos,
    // and the pos++ at the loop top steps past that length char.
    var chunkLength = 7
    var key = 16
    var pos = -1
    var secondBlob = false
    while (true) {
      pos++
      table[count++] = decodeChunk(key, prepareChunk(blob.substring(pos, pos + chunkLength)))
      pos += chunkLength
      if (pos < blobLength) {
        chunkLength = blob[pos].code
        continue
      }
      if (secondBlob) break
      blob = ""
      blobLength = blob.length
      chunkLength = 13
      key = 3
      pos = -1
      secondBlob = true
    }
    table as Array<String>
  }

  /**
   * The 2 matches the two elements added below, which serialize and deserialize address as indices
   * 0 and 1.
   */
  override val descriptor: GD = H7(strings[3], this, 2).apply {
    a(strings[5], false)
    a(strings[4], false)
  }

  override fun serialize(encoder: Hh, value: ReleaseInfo) {
    encoder.b(descriptor).apply {
      ReleaseInfo.write(value, this, descriptor)
      a(descriptor)
    }
  }

  override fun deserialize(decoder: Hf): ReleaseInfo {
    val ms: Array<BaseMessage>? = getHolder()
    // Bit 0x1 marks field 0 and 0x2 marks field 1, so reading both gives 3; the Int.MAX_VALUE set
    // in the branch below has both bits set.
    var state = 0
    var o1: PageBundle? = null
    var o2: UpdateConfig? = null
    decoder.e(descriptor).apply {
      sequential@ do {
        if (b()) {
          o1 = a(descriptor, 0, PageBundleSerializer)
          o2 = a(descriptor, 1, UpdateConfigSerializer)
          state = Int.MAX_VALUE
          if (ms != null) break@sequential
        }
        // Index -1 ends reading; with ms null, index 0 falls through to the field-1 read below,
        // and the loop stops after that read.
        decode@ while (true) {
          when (val i = b(descriptor)) {
            -1 -> break@decode
            0 -> {
              o1 = a(descriptor, 0, PageBundleSerializer, o1)
              state = state or 0x0001
              if (ms != null) continue@decode
            }
            1 -> {}
            else -> throw bo(i)
          }
          o2 = a(descriptor, 1, UpdateConfigSerializer, o2)
          state = state or 0x0002
          if (ms == null) break@decode
        }
      } while (false)
      // Runs after every read and before the result is built.
      a(descriptor)
      return ReleaseInfo(state, o1, o2, null)
    }
  }

  override fun b(): Array<Gl<*>> = HM.a(this)
  override fun a(): Array<Gl<*>> = arrayOf(PageBundleSerializer,
      UpdateConfigSerializer)

  private fun prepareChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only chunks shorter than two chars get their first char flipped with 0x20 before decoding.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x20).toChar()
    }
    return chars
  }

  /**
   * Each char is XORed with key xor a mask picked by position mod 7; with the first blob's key 16,
   * position 0 uses 16 xor 121 = 105, and position 7 wraps back to 121.
   */
  private fun decodeChunk(key: Int, chars: CharArray): String {
    for (j in chars.indices) {
      val m = when (j % 7) {
        0 -> 121
        1 -> 54
        2 -> 13
        3 -> 122
        4 -> 64
        5 -> 50
        else -> 32
      }
      chars[j] = (chars[j].code xor (key xor m)).toChar()
    }
    return String(chars).intern()
  }
}
