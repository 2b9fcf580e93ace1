/*
 * Converts ItemListHolder to and from an encoded form with a single element, the items list,
 * handled through Hl(HeaderSerializer). The descriptor uses table strings 0 and 2, which
 * decodeTable produces when the object loads. serialize writes element 0 between opening and
 * closing calls on a composite. deserialize reads element 0 either in one call or through an index
 * loop, and then requires that the element was present before it builds the holder.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.b.GD
import c.b.bn
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.Hl
import com.jetbrains.toolbox.model.Header
import com.jetbrains.toolbox.model.HeaderSerializer

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  level = DeprecationLevel.HIDDEN,
)
public object ItemListSerializer : HL<ItemListHolder> {
  /**
   * This must be initialised before descriptor, which reads strings[0] and strings[2]; Kotlin runs
   * object property initialisers in declaration order.
   */
  private val strings: Array<String> = decodeTable()

  override val descriptor: GD = H7(
    strings[0],
    this,
    1,
  ).apply {
    a(
      strings[2],
      false,
    )
  }

  override fun serialize(encoder: Hh, value: ItemListHolder) {
    val desc = descriptor
    val composite: Hd = encoder.b(desc)
    // Index 0 matches the single element given to the descriptor and the only index that
    // deserialize accepts.
    composite.a(desc, 0, Hl(HeaderSerializer), value.items)
    composite.a(desc)
  }

  override fun deserialize(decoder: Hf): ItemListHolder {
    val desc = descriptor
    // Bit 0 of seen records whether element 0 has been read.
    var seen = 0
    var items: List<Header>? = null
    val composite: Ha = decoder.e(desc)
    if (composite.b()) {
      items = composite.a(desc, 0, Hl(HeaderSerializer))
      // When composite.b() returns true, the element is read once without the loop, and
      // Int.MAX_VALUE sets bit 0 so the presence check passes.
      seen = Int.MAX_VALUE
    } else {
      while (true) {
        // An index of -1 ends the loop, and any index other than 0 is rejected through bo.
        when (val index = composite.b(desc)) {
          -1 -> break
          0 -> {
            // The current items value is passed as the last argument each time element 0 appears.
            items = composite.a(desc, 0, Hl(HeaderSerializer), items)
            seen = seen or 1
          }
          else -> throw bo(index)
        }
      }
    }
    composite.a(desc)
    // The only element is required.
    if ((seen and 1) == 0) {
      // The failure reports strings[2], the same name given to element 0 on the descriptor.
      throw bn(strings[2])
    }
    return ItemListHolder(
      items = items!!,
    )
  }

  /**
   * Returns a single entry, the same Hl(HeaderSerializer) used for element 0.
   */
  override fun a(): Array<Gl<*>> = arrayOf<Gl<*>>(
    Hl(HeaderSerializer),
  )

  // Each packed block holds several strings; every string after the first is preceded by its length.
  private fun decodeTable(): Array<String> {
    val table = ArrayList<String>(5)
    // Each Triple holds a packed block, the length of its first string, and the XOR key for every
    // string in that block.
    for ((packed, firstLength, key) in listOf(Triple("", 24, 57), Triple("", 7, 106))) {
      var length = firstLength
      var index = -1
      while (true) {
        // The increment skips the length character; on the first pass it moves index from -1 to 0.
        index++
        table.add(decodeString(key = key, chars = xorChars(string = packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) break
        // The code value of the character at index gives the next string's length; for example, a
        // code of 4 takes the following four characters.
        length = packed[index].code
      }
    }
    return table.toTypedArray()
  }

  private fun xorChars(string: String): CharArray {
    val chars = string.toCharArray()
    // Only strings shorter than two characters get their first character XORed with 0x59.
    if (chars.size < 2) {
      chars[0] = chars[0].code.xor(0x59).toChar()
    }
    return chars
  }

  private fun decodeString(
    key: Int,
    chars: CharArray,
  ): String = String(
    buffer = chars.apply {
      // Each character is XORed with key XOR a constant picked by index mod 7, and the result is
      // interned.
      for (index in indices) {
        this[index] = this[index].code.xor(
          key.xor(
            other = when (index % 7) {
              0 -> 0xf
              1 -> 0x3a
              2 -> 0x29
              3 -> 0x7c
              4 -> 0x7e
              5 -> 0x5a
              else -> 0x59
            },
          ),
        ).toChar()
      }
    },
  ).intern()
}
