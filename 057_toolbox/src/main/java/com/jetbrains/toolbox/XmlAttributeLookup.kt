package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Class that configures an instance of a XML document and facilitates the retrieval of the value of a specific
 * attribute on an XML element
 */
internal class XmlAttributeLookup
private constructor() {
  /**
   * Parses [data] as an XML document and returns the value of an attribute of the first element that has the
   * expected tag name and attribute values. A parsing failure or a missing match is reported as a fatal error.
   */
  fun findMatchingAttribute(data: ByteArray): String {
    val xmlDocument = DocumentBuilderFactory.newInstance().apply {
      // external entities and DTDs are never resolved
      setFeature("http://xml.org/sax/features/external-general-entities", false)
      setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      isExpandEntityReferences = false
    }.newDocumentBuilder()
    try {
        val document = ByteArrayInputStream(data).use { inputStream -> xmlDocument.parse(inputStream) }
        val list = document.getElementsByTagName(strings[0])
        val size = list.length
        var i = 0
        while (i <= size) {
          val item = list.item(i)
          if (item is Element && item.getAttribute(strings[9]) == strings[8] &&
                item.getAttribute(strings[1]) == strings[2]
          ) {
            val match = item.getAttribute(strings[6])
            return match
          }

          if (i == size) {
            break
          }

          ++i
        }
      } catch (error: Throwable) {
        ErrorReporter.fatal(strings[10] + error.message, error)
      }

      ErrorReporter.fatal(strings[4])
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val largeStringConstants = arrayOfNulls<String>(11)
      var constantIndex = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = 3
      var fromIndex = -1
      var key = 97
      var secondPart = false
      while (true) {
        fromIndex++
        val encryptedConstant = encoded.substring(fromIndex, fromIndex + chunkLength)
        largeStringConstants[constantIndex++] = decodeChars(key, toXorChars(encryptedConstant))
        fromIndex += chunkLength
        if (fromIndex < length) {
          // the character after each chunk holds the length of the next one
          chunkLength = encoded[fromIndex].code
          continue
        }
        if (secondPart) {
          break
        }
        // the second block is split the same way and decoded with its own key
        secondPart = true
        encoded = ""
        length = encoded.length
        chunkLength = 4
        fromIndex = -1
        key = 15
      }
      largeStringConstants as Array<String>
    }

    private fun toXorChars(text: String): CharArray {
      val charArray = text.toCharArray()
      if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 0x25).toChar()
      }
      return charArray
    }

    private fun decodeChars(l: Int, mask: CharArray): String {
      for (fromIndex in mask.indices) {
        val followingStringCase = when (fromIndex % 7) {
          0 -> 76
          1 -> 52
          2 -> 51
          3 -> 99
          4 -> 64
          5 -> 7
          else -> 37
        }
        mask[fromIndex] = (mask[fromIndex].code xor (l xor followingStringCase)).toChar()
      }
      return String(mask).intern()
    }
  }
}
