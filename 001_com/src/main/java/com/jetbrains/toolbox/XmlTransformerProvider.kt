/*
 * Builds a new XML Transformer on each call. It creates a factory, blocks external DTD and
 * stylesheet access, then sets six output properties. Their names and values come from decoded
 * strings, except that one value is empty. Because each caller gets its own instance, no
 * transformer state is shared between calls.
 */
package com.jetbrains.toolbox

import javax.xml.XMLConstants
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

object XmlTransformerProvider : () -> Transformer {
  override fun invoke(): Transformer {
    val transformerFactory = TransformerFactory.newInstance()
    // no external DTDs or stylesheets may be loaded
    transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
    // An empty string lists no allowed protocols, so external references fail.
    transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "")
    // The factory attributes are set first so that the new transformer is built with them.
    val transformer = transformerFactory.newTransformer()
    // All 11 decoded strings are used, six as property names and five as values.
    transformer.setOutputProperty(strings[9], strings[1])
    transformer.setOutputProperty(strings[3], strings[5])
    transformer.setOutputProperty(strings[0], strings[8])
    transformer.setOutputProperty(strings[2], strings[10])
    transformer.setOutputProperty(strings[4], strings[6])
    // This property gets an empty value, not a decoded one.
    transformer.setOutputProperty(strings[7], "")
    return transformer
  }

  // Each blob holds encrypted chunks; the first chunk has a fixed length, every later one is preceded by its length as a char
  private val strings = run {
    val decoded = arrayOfNulls<String>(11)
    var count = 0
    // Both blobs start with a six-char chunk but use keys 14 and 40.
    for ((blob, firstLength, key) in listOf(Triple("", 6, 14), Triple("", 6, 40))) {
      var length = firstLength
      var index = -1
      while (true) {
        index++
        decoded[count++] = xorDecode(key, toXorChars(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) break
        length = blob[index].code
      }
    }
    decoded.requireNoNulls()
  }

  private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    // One-char chunks get an extra xor with 118.
    if (chars.size < 2) chars[0] = (chars[0].toInt() xor 118).toChar()
    return chars
  }

  private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val y = when (i % 7) {
        1 -> 33
        2 -> 126
        3 -> 106
        4 -> 16
        5 -> 54
        0 -> 37
        else -> 118
      }
      // e.g. i = 6 takes the else branch, 118, so with key 40 the xor is 40 xor 118 = 94.
      chars[i] = (chars[i].toInt() xor (key xor y)).toChar()
    }
    return String(chars).intern()
  }
}
