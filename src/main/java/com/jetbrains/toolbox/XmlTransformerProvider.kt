/*
 * Supplies a configured XML Transformer as a no-argument function, so it can be passed straight to
 * lazy. invoke creates a fresh factory and transformer on every call and sets six output
 * properties, whose names and values come from an eleven-entry table decoded once when the object
 * initializes. Object initialization finishes the table before invoke can run.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

internal object XmlTransformerProvider : () -> Transformer {
  // Packed table: length-prefixed chunks, the first part decoded with one key, the second part with another
  @Suppress("UNCHECKED_CAST")
  private val decodedStrings: Array<String> = run {
    // The first part starts with a 3-char chunk decoded with key 2; the second part starts with a
    // 6-char chunk and key 1.
    val strings = arrayOfNulls<String>(11)
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 3
    var position = -1
    var key = 2
    position++
    var chunk = data.substring(position, position + chunkLength)
    var secondPart = false
    while (true) {
      val decoded = decrypt(key, toCharArray(chunk))
      if (secondPart) {
        strings[count++] = decoded
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
        } else {
          break
        }
      }
      else {
        strings[count++] = decoded
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          key = 2
          position++
          chunk = data.substring(position, position + chunkLength)
          continue
        }
        else {
          data = ""
          dataLength = data.length
          chunkLength = 6
          position = -1
        }
      }
      key = 1
      position++
      chunk = data.substring(position, position + chunkLength)
      secondPart = true
    }
    strings as Array<String>
  }

  override fun invoke(): Transformer {
    // A new factory per call means each invoke returns an independent Transformer; callers wanting
    // one shared instance cache it, as the lazy delegate in XmlKt does.
    val transformerFactory = TransformerFactory.newInstance()
    return transformerFactory.newTransformer().apply {
      // Each call pairs a property-name entry with a value entry; the indices are not in table
      // order, so reordering the table changes which names and values meet.
      setOutputProperty(decodedStrings[9], decodedStrings[2])
      setOutputProperty(decodedStrings[1], decodedStrings[6])
      setOutputProperty(decodedStrings[8], decodedStrings[0])
      setOutputProperty(decodedStrings[5], decodedStrings[3])
      setOutputProperty(decodedStrings[7], decodedStrings[4])
      // This property gets an empty value rather than a table entry.
      setOutputProperty(decodedStrings[10], "")
    }
  }
  
  private fun toCharArray(s: String): CharArray {
    val charArry = s.toCharArray()
    if (charArry.size < 2) { charArry[0] = (charArry[0].code xor 93).toChar() }
    return charArry
  }
  
  private fun decrypt(key: Int, arry: CharArray): String {
    val size = arry.size
    var result: Char
    var index = 0
    while (index < size) {
      val charValue = arry[index]
      val index_7 = index % 7
      val encryptKey = when(index_7) {
        0 -> 104
        1 -> 120
        2 -> 63
        3 -> 124
        4 -> 85
        5 -> 31
        else -> 93
      }
      result = (charValue.code xor (key xor encryptKey)).toChar()
      arry[index] = result
      ++index
    }

    return String(arry).intern()
  }
}
