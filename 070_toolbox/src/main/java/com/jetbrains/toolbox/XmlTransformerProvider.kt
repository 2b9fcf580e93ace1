/*
 * Builds an XML Transformer configured with six output properties, whose names and values come
 * from a string table. The table is decoded once, when the object initializes: the two segments
 * are split into length-prefixed records, then passed through mask and decode.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

object XmlTransformerProvider : () -> Transformer {
  // Decoded string table: two segments of length-prefixed records, the first record's length given separately.
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = arrayOfNulls<String>(11).also { table ->
    var index = 0
    for ((data, firstLength, seed) in listOf(Triple("", 6, 56), Triple("", 3, 41))) {
      var pos = 0
      var length = firstLength
      while (true) {
        table[index++] = decode(seed, mask(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) break
        length = data[pos].code
        pos++
      }
    }
  } as Array<String>

  override fun invoke(): Transformer {
    // Each call creates a new factory and transformer, so the instances it returns share no output
    // settings.
    val transformer = TransformerFactory.newInstance().newTransformer()
    // These properties are set one after another on the same transformer. If a name repeats, the
    // later value replaces the earlier one.
    transformer.setOutputProperty(strings[0], strings[9])
    transformer.setOutputProperty(strings[3], strings[10])
    transformer.setOutputProperty(strings[6], strings[5])
    transformer.setOutputProperty(strings[1], strings[7])
    transformer.setOutputProperty(strings[2], strings[4])
    transformer.setOutputProperty(strings[8], "")
    return transformer
  }

  private fun mask(part: String): CharArray {
    val chars = part.toCharArray()
    // Only single-char records get an extra flip with 8 on their char.
    if (chars.size < 2) chars[0] = (chars[0].code xor 8).toChar()
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    val keys = intArrayOf(59, 89, 73, 102, 43, 116, 8)
    // The key cycles with period 7. For example, the char at index 9 is XORed with seed xor
    // keys[2], which is seed xor 73.
    for (j in chars.indices) {
      chars[j] = (chars[j].code xor (seed xor keys[j % 7])).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
  }
}
