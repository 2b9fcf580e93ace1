/*
 * Parses XML bytes with a DocumentBuilder that loads no external entities, external DTDs or
 * XIncludes. It then scans the elements of one tag name for the first whose two attributes equal
 * expected values, and returns a third attribute of that element. An exception during parsing or
 * scanning is passed to ErrorReporter along with its message, and finding no match is reported as
 * well. The tag, attribute names, expected values and report texts all come from a companion
 * string table built at class initialization.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Parses XML data to find a requested attribute value.
 */
class XmlAttributeReader private constructor() {

    companion object {
        /*
         * Parses the data and returns an attribute of the first element whose
         * attributes match the expected values. Failures are reported.
         */
        fun findXmlValue(data : ByteArray) : String {
            val factory = DocumentBuilderFactory.newInstance()
            // external entities and external DTDs are not resolved
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            // With XInclude and entity expansion also off, the document content comes only from
            // the supplied bytes.
            factory.isXIncludeAware = false
            factory.isExpandEntityReferences = false
            val documentBuilder = factory.newDocumentBuilder()
            try {
                // use closes the stream on every exit path, including the early return of a match.
                ByteArrayInputStream( data ).use { input ->
                    val doc = documentBuilder.parse( input )
                    // strings[0] is the tag name searched for across the whole document.
                    val twoStringsList = doc.getElementsByTagName( strings[0] )
                    for ( i in 0 ..twoStringsList.length ) {
                        val node = twoStringsList.item( i )
                        if ( node is Element ) {
                            val id = node.getAttribute( strings[6] )
                            // Elements are checked in document order, so the first one that passes
                            // both attribute tests wins.
                            if ( id == strings[4] ) {
                                val checkStr = node.getAttribute( strings[2] )
                                if ( checkStr == strings[9] ) {
                                    val requestedValue = node.getAttribute( strings[7])
                                    return requestedValue
                                }
                            }
                        }
                    }
                }
            } catch ( e : Throwable ) {
                // Catching Throwable sends parser errors, I/O errors and runtime errors alike to
                // the reporter.
                ErrorReporter.report(strings[10] + e.message, e)
            }

            // Reached when parsing succeeded but no element passed both checks, or after a
            // reported failure.
            ErrorReporter.report(strings[3])
        }

        // String table, stored encoded and decoded when the class is initialized.
        private val strings: Array<String> = run {
            val decoded = ArrayList<String>()
            // The two segments are appended in order, so indices of the second segment's entries
            // start after all of the first's.
            decodeSegment("", 3, 102, decoded)
            decodeSegment("", 4, 122, decoded)
            decoded.toTypedArray()
        }

        // Each entry is followed by a char holding the length of the next entry.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var position = 0
            var length = firstLength
            while (true) {
                into += decode(key, data.substring(position, position + length))
                position += length
                if (position >= data.length) break
                length = data[position].code
                position++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            // A single-char entry gets an extra XOR with 0x74 before the cyclic pass.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x74).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 86
                    1 -> 42
                    2 -> 2
                    3 -> 61
                    4 -> 80
                    5 -> 22
                    else -> 116
                }
                // The key for each char is the segment key XORed with the mask. At index 6 with
                // key 122, the mask is 116 and 122 xor 116 = 14.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
