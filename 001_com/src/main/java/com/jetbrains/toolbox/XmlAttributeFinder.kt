/*
 * Parses an XML byte array and returns one attribute value from the first element that has a given
 * tag and two given attribute values. Every name and value comes from a list of strings decoded
 * once when the companion is initialized. Entity expansion, external entities, external DTD
 * loading and XInclude are switched off on the factory before the builder is created, so these
 * settings apply to this parse. Any exception raised while parsing or scanning is passed to
 * throwWithCause with a prefixed message, and throwWithCause is also called when no element
 * matches.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * The private constructor leaves the companion's findAttribute as the only way to use this class.
 */
class XmlAttributeFinder private constructor() {
    companion object {
        // Encoded string constants, decoded once when the companion is initialized
        private val strings: List<String> = decodeStrings()

        fun findAttribute(data: ByteArray): String {
            val factory = DocumentBuilderFactory.newInstance()
            // Keep external entities and external DTDs out of the parse
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            factory.isXIncludeAware = false
            factory.isExpandEntityReferences = false
            val documentBuilder = factory.newDocumentBuilder()
            try {
                // use closes the input stream whether parse returns or throws.
                val doc = ByteArrayInputStream(data).use { documentBuilder.parse(it) }
                val elements = doc.getElementsByTagName(strings[7])
                for (i in 0..elements.length) {
                    val node = elements.item(i)
                    if (node is Element) {
                        val nodeElement = node as Element
                        // The tag filter is strings[7], strings[10] must equal strings[3], and
                        // strings[9] must equal strings[6]. The first such element in document
                        // order supplies the strings[4] attribute.
                        if (nodeElement.getAttribute(strings[10]) == strings[3] && nodeElement.getAttribute(strings[9]) == strings[6]) {
                            return nodeElement.getAttribute(strings[4])
                        }
                    }
                }
            } catch (e: Throwable) {
                // If e.message is null, string concatenation appends the text null.
                throwWithCause(strings[5] + e.message, e)
            }
            return throwWithCause(strings[8])
        }

        private fun decodeStrings(): List<String> {
            val decoded = ArrayList<String>(11)
            decodeSegment("", 26, 126, decoded)
            decodeSegment("", 7, 49, decoded)
            return decoded
        }

        // Each chunk after the first is preceded by a char holding its length
        private fun decodeSegment(encoded: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                into.add(xorDecode(key, unmask(encoded.substring(index, index + length))))
                index += length
                if (index >= encoded.length) {
                    return
                }
                length = encoded[index].code
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A chunk of a single char gets an extra XOR with 8 before xorDecode, while longer
                // chunks pass through unchanged.
                chars[0] = (chars[0].code xor 8).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 115
                    1 -> 105
                    2 -> 24
                    3 -> 12
                    4 -> 109
                    5 -> 66
                    else -> 8
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
