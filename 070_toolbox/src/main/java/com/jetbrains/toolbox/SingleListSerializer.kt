/*
 * Converts ReorderLocalToolsData to and from a composite with one element, the localTools string
 * list. A string table decoded when the object loads supplies the descriptor's names. serialize
 * delegates field writing to writeSelf. deserialize reads the list either sequentially or through
 * an index loop, tracks what it read in a bit mask, and passes the mask to the constructor.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.Hl
import com.jetbrains.toolbox.StringSerializer

object SingleListSerializer : HL<ReorderLocalToolsData> {
  override val descriptor: GD
  /**
   * Its initializer runs before the init block below, which reads strings[4] and strings[3].
   */
  private val strings: Array<String> = decodeStrings()

  init {
    descriptor = H7(strings[4], this, 1).also {
      it.a(strings[3], false)
    }
  }

  // Each encoded block holds strings prefixed by their length as a char; the first length is given separately
  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(5)
    val count = decodeBlock(result, 0, "", 5, 15)
    // The second block begins where the first stopped and uses a different key and first length,
    // and the two blocks must yield exactly five strings in total.
    decodeBlock(result, count, "", 8, 73)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  private fun decodeBlock(result: Array<String?>, start: Int, block: String, firstLength: Int, key: Int): Int {
    var count = start
    var length = firstLength
    var pos = 0
    while (true) {
      result[count++] = decode(key, prepare(block.substring(pos, pos + length)))
      pos += length
      // The caller uses the returned count as the start of the next block.
      if (pos >= block.length) return count
      length = block[pos].code
      pos++
    }
  }

  private fun prepare(segment: String): CharArray {
    val chars = segment.toCharArray()
    if (chars.size < 2) {
      // Single-character segments get this additional xor before decode.
      chars[0] = (chars[0].code xor 0x26).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask is chosen by position modulo seven, so positions 0, 7 and 14 share one mask.
      val mask = when (i % 7) {
        0 -> 43
        1 -> 93
        2 -> 112
        3 -> 83
        4 -> 85
        5 -> 118
        else -> 38
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

  override fun a(): Array<Gl<*>> {
    return arrayOf(Hl(StringSerializer))
  }

  override fun serialize(encoder: Hh, value: ReorderLocalToolsData) {
    val descriptor: GD = this.descriptor
    val composite: Hd = encoder.b(descriptor)
    ReorderLocalToolsData.writeSelf(value, composite, descriptor)
    composite.a(descriptor)
  }

  override fun deserialize(decoder: Hf): ReorderLocalToolsData {
    val descriptor: GD = this.descriptor
    val guard = ConfigReader.descriptors
    var mask: Int = 0
    var localTools: List<String>? = null
    val composite: Ha = decoder.e(descriptor)
    // A non-null guard makes decoding leave the loop after the first element read
    var readElements = true
    if (composite.b()) {
      localTools = composite.a(descriptor, 0, Hl(StringSerializer)) as List<String>?
      mask = Int.MAX_VALUE
      readElements = guard != null
    }
    if (readElements) {
      loop@ while (true) {
        val index: Int = composite.b(descriptor)
        when (index) {
          -1 -> break@loop
          0 -> {
            localTools = composite.a(descriptor, 0, Hl(StringSerializer), localTools) as List<String>?
            mask = mask or 1
            if (guard != null) break@loop
          }
          else -> throw bo(index)
        }
      }
    }
    composite.a(descriptor)
    return ReorderLocalToolsData(mask, localTools, null)
  }

  override fun b(): Array<Gl<*>> {
    return HM.a(this)
  }
}
