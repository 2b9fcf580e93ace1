/*
 * Parses an XML byte array into a DOM document and returns one attribute of the first element that
 * passes a tag check and two attribute checks. Every name and expected value is read from a string
 * table that the companion object decodes once. Any failure during parsing or the search, and also
 * the case where nothing matches, is handed to throwWrapped with a message from the same table.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

@Suppress("SameParameterValue")
class XmlValueReader private constructor() {
    fun extractAttribute(data: ByteArray): String {
        // A new factory and builder are made on every call, so no parser state carries over
        // between calls.
        val builderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
        // external entities and DTDs are never loaded
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val builder: DocumentBuilder = builderFactory.newDocumentBuilder()
        try {
            // The stream is closed by use whether parse returns or throws.
            val document: Document = ByteArrayInputStream(data).use(builder::parse)
            val attributes: NodeList = document.getElementsByTagName(strings[6])
            val nodesCount: Int = attributes.length
            // Elements with tag strings[6] are scanned in document order. The first one whose
            // strings[0] attribute equals strings[7] and whose strings[5] attribute equals
            // strings[1] supplies its strings[3] attribute. Index nodesCount gives null from item,
            // and the Element check skips it.
            for (i in 0..nodesCount) {
                val node: Node? = attributes.item(i)
                if (node is Element && node.getAttribute(strings[0]) == strings[7] && node.getAttribute(
                        strings[5]
                    ) == strings[1]
                ) return node.getAttribute(strings[3])
            }
        } catch (e: Throwable) {
            // Any Throwable from parsing or the scan is passed on along with its cause, and its
            // message is appended to strings[9].
            throwWrapped(strings[9] + e.message, e)
        }
        // This is reached only when no element matched. The function has no return after this
        // call, so throwWrapped must not return normally.
        throwWrapped(strings[8])
    }

    private companion object {
        /**
         * The table is filled when the companion object initializes, and every call to
         * extractAttribute shares it.
         */
        val strings: Array<String> = decodeStrings()

        // decodes the packed string table: length-prefixed chunks, each XOR-ed with a rotating key
        private fun decodeStrings(): Array<String> {
            // Chunks are read as a length char followed by that many chars, and each one fills the
            // next of 11 slots. The first chunk has length 4 and key 82. Once the first source
            // runs out, the else branch switches to a second source with chunk length 41. Lines
            // below then set key 79 and randVal 0, and the 0 branch returns the array when that
            // source ends.
            val strings2: Array<String?> = arrayOfNulls(11)
            var stringIndex = 0
            var values: String = ""
            var offset: Int = values.length
            var shift: Int = 4
            var index: Int = -1
            var operation: Int = 82
            var param: String = values.substring(++index, index + shift)
            var randVal = -1
            while (true) {
                val nextValue: String = decodeString(operation, toXorChars(param))
                when (randVal) {
                    0 -> {
                        strings2[stringIndex++] = nextValue
                        index += shift
                        if (index >= offset) {
                            @Suppress("UNCHECKED_CAST")
                            return strings2 as Array<String>
                        }
                        shift = values[index].code
                    }

                    else -> {
                        strings2[stringIndex++] = nextValue
                        index += shift
                        if (index < offset) {
                            shift = values[index].code
                            param = values.substring(++index, index + shift)
                            continue
                        }
                        values = ""
                        offset = values.length
                        shift = 41
                        index = -1
                    }
                }
                operation = 79
                param = values.substring(++index, index + shift)
                randVal = 0
            }
        }

        private fun toXorChars(value: String): CharArray {
            val chars: CharArray = value.toCharArray()
            // Only a one-char input is changed: its char is XOR-ed with 125.
            if (chars.size < 2) chars[0] = (chars[0].code xor 125).toChar()
            return chars
        }

        /**
         * For example, position 10 gives 10 % 7 = 3, so the char is XOR-ed with i xor 78. The
         * result is interned.
         */
        private fun decodeString(i: Int, cs: CharArray): String {
            var i3: Int = cs.size
            var i2: Int = 0
            while (i3 > i2) {
                cs[i2] = (cs[i2].code xor ((i xor when (i2 % 7) {
                    0 -> 103
                    1 -> 36
                    2 -> 104
                    3 -> 78
                    4 -> 34
                    5 -> 44
                    else -> 125
                }))).toChar()
                i2++
            }
            return String(cs).intern()
        }
    }
}
