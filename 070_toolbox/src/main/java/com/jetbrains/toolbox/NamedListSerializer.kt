/*
 * Converts ReorderSubitemsData to and from a composite of three elements: title and id as strings,
 * and subitemIds as a list, at indices 0, 1 and 2. Names for the descriptor come from a string
 * table decoded when the object loads. serialize delegates field writing to writeSelf. deserialize
 * sets bits 1, 2 and 4 of a mask as each element is read, and ConfigReader.descriptors decides
 * whether one index reads a single field or every field after it.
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
import c.b.d.In

object NamedListSerializer : HL<ReorderSubitemsData> {
  override val descriptor: GD
  private val strings: Array<String> = decodeStrings()

  init {
    var h7: H7 = H7(this.strings[2], this, 3)
    h7.a(this.strings[5], false)
    h7.a(this.strings[0], false)
    h7.a(this.strings[4], false)
    // strings was already set by its initializer above, so all three names are available here.
    descriptor = h7
  }

  // Each encoded block holds strings prefixed by their length as a char; the first length is given separately
  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(7)
    val count = decodeBlock(result, 0, "", 7, 66)
    // The two blocks start with seven-character segments and must together fill all seven slots.
    decodeBlock(result, count, "", 7, 40)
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
      if (pos >= block.length) return count
      length = block[pos].code
      pos++
    }
  }

  private fun prepare(segment: String): CharArray {
    val chars = segment.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x39).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 101
        1 -> 56
        2 -> 77
        3 -> 35
        4 -> 4
        5 -> 113
        else -> 57
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

  override fun a(): Array<Gl<*>> {
    // There is one entry per element: In.b for title, In.b for id, and Hl(In.b) for subitemIds,
    // which is the same form deserialize uses at index 2.
    return arrayOf(In.b, In.b, Hl(In.b))
  }

  override fun serialize(encoder: Hh, value: ReorderSubitemsData) {
    encoder.b(descriptor).also { composite: Hd -> ReorderSubitemsData.writeSelf(value, composite, descriptor) }.a(descriptor)
  }

  override fun deserialize(decoder: Hf): ReorderSubitemsData {
    val guard = ConfigReader.descriptors
    val descriptor: GD = this.descriptor
    var mask: Int = 0
    var title: String? = null
    var id: String? = null
    var subitemIds: List<String>? = null
    val composite: Ha = decoder.e(descriptor)
    // A non-null guard makes each read fall through to the later elements and then leave the loop
    var readElements = true
    if (composite.b()) {
      title = composite.i(descriptor, 0)
      id = composite.i(descriptor, 1)
      subitemIds = composite.a(descriptor, 2, Hl(In.b)) as List<String>?
      mask = Int.MAX_VALUE
      // After a sequential pass the loop runs only if a guard is present.
      readElements = guard != null
    }
    if (readElements) {
      loop@ while (true) {
        val index: Int = composite.b(descriptor)
        when (index) {
          -1 -> break@loop
          0 -> {
            title = composite.i(descriptor, 0)
            mask = mask or 1
            // With no guard, each index reads only its own field. With a guard, control falls
            // through to read id and subitemIds as well.
            if (guard == null) continue@loop
          }
          1, 2 -> {}
          else -> throw bo(index)
        }
        // Index 2 skips the id read, while indices 0 and 1 reach it. With no guard and indices 0,
        // 1, 2, then -1, the mask goes 1, 3, 7. With a guard and a first index of 1, both id and
        // subitemIds are read, and the mask ends at 6.
        if (index != 2) {
          id = composite.i(descriptor, 1)
          mask = mask or 2
          if (guard == null) continue@loop
        }
        subitemIds = composite.a(descriptor, 2, Hl(In.b), subitemIds) as List<String>?
        mask = mask or 4
        if (guard != null) break@loop
      }
    }
    // This closing call runs after either read path, unless an unknown index has thrown.
    composite.a(descriptor)
    return ReorderSubitemsData(mask, title, id, subitemIds, null)
  }

  override fun b(): Array<Gl<*>> {
    return HM.a(this)
  }
}
