/*
 * Parses an XML byte array and returns one attribute of the first element with a given tag whose
 * two other attributes equal expected values. The tag name, attribute names and expected values
 * all come from the companion's string table, which is built once when the companion initializes.
 * External entities and external DTD loading are switched off before the parse. A parse error or
 * any other failure, and also the case where no element matches, ends in throwWithCause.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element

class XmlAttributeReader private constructor() {

  fun parseAttributeValue(data: ByteArray): String {
    val dBuilderFactory = DocumentBuilderFactory.newInstance()
    // With these features off, the parser does not fetch external entities or DTDs, so only the
    // given bytes are read.
    dBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    dBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    dBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val dBuilder = dBuilderFactory.newDocumentBuilder()
    try {
        // use closes the stream on every exit, including the early return when an element matches.
        ByteArrayInputStream(data).use {
          val doc = dBuilder.parse(it)
          // Elements come back in document order, so the first element that matches wins.
          val nList = doc.getElementsByTagName(strings[1])
          for (temp in 0..nList.length) {
            val nNode = nList.item(temp)

            if (nNode is Element) {
              val attribute1Value = nNode.getAttribute(strings[7])
              val attribute2Value = nNode.getAttribute(strings[9])
              if (attribute1Value == strings[0] && attribute2Value == strings[3]) {
                return nNode.getAttribute(strings[10])
              }
            }
          }
        }
    } catch (e: Throwable) {
        // Any Throwable is reported with the strings[5] prefix and its message, keeping e as the
        // cause; a null message is joined as the text "null".
        throwWithCause(strings[5] + e.message, e)
    }
    // Reached only when the parse succeeded but no element had both expected attribute values.
    throwWithCause(strings[2])
  }

  companion object {
    /**
     * Lookup table for parseAttributeValue, which reads indices 0, 1, 2, 3, 5, 7, 9 and 10.
     */
    private val strings: Array<String>

    // Unpacks the encoded string table
    init {
      // Uses the same chunk scheme as DataSerializer, starting with length 6 and key 88, then
      // switching to length 7 and key 105 for the second blob.
      val decoded = arrayOfNulls<String>(11)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = 6
      var offset = -1
      var key = 88
      var inSecondBlob = false
      while (true) {
        offset++
        decoded[count++] = xorChunk(key, prepareChunk(blob.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (inSecondBlob) {
          break
        }
        inSecondBlob = true
        blob = ""
        blobLength = "".length
        chunkLength = 7
        offset = -1
        key = 105
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    private fun prepareChunk(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // A one-character chunk is first XORed with 0x2b.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2b).toChar()
      }
      return chars
    }

    private fun xorChunk(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // At index 9 the mask is 56 (9 % 7 = 2), so with key 88 the character is XORed with 96.
        val mask = when (index % 7) {
          0 -> 93
          1 -> 17
          2 -> 56
          3 -> 73
          4 -> 124
          5 -> 118
          else -> 43
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
