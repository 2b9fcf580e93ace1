/*
 * Parses an XML byte array into a DOM with external entities and external DTD loading turned off.
 * It then scans every element with one tag name for the first one whose two attributes equal
 * expected values, and returns a third attribute of that element. The tag name, the attribute
 * names and the expected values all come from the companion strings table. A failure during
 * parsing or scanning goes to Failures.failWith with a prefixed message. Because the method
 * returns String and ends in a bare failWith call, failWith must return Nothing.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

internal class XmlAttributeFinder private constructor() {
    companion object {
        // Decoded once: each segment holds length-prefixed entries, the first entry's length is given
        private val strings: Array<String> = {
            var array = arrayOfNulls<String>(11)
            var count = 0

            var currentOffset = "".length
            var c = 5

            var m = -1

            while (true) {
                m++
                val x = "".substring(m, m + c)
                array[count++] = {
                    var y = 60
                    var q = x.toCharArray()
                    if (q.size < 2) {
                        q[0] = (q[0].toInt() xor 16).toChar()
                    }
                    for (n in q.indices) {
                        q[n] = (q[n].toInt() xor (y xor when (n % 7) {
                            0 -> 85
                            1 -> 25
                            2 -> 24
                            3 -> 95
                            4 -> 126
                            5 -> 4
                            else -> 16
                        })).toChar()
                    }
                    String(q).intern()
                }()
                m += c
                if (m >= currentOffset) break
                c = ""[m].code
            }


            currentOffset = "".length

            c = 4

            m = -1
            while (true) {
                m++
                val x2 = "".substring(m, m + c)
                array[count++] = {
                    var y = 112
                    var q = x2.toCharArray()
                    if (q.size < 2) {
                        q[0] = (q[0].toInt() xor 16).toChar()
                    }
                    for (n in q.indices) {
                        q[n] = (q[n].toInt() xor (y xor when (n % 7) {
                            0 -> 85
                            1 -> 25
                            2 -> 24
                            3 -> 95
                            4 -> 126
                            5 -> 4
                            else -> 16
                        })).toChar()
                    }
                    String(q).intern()
                }()
                m += c
                if (m >= currentOffset) break
                c = ""[m].code
            }
            array as Array<String>
        }()
    }

    /**
     * Returns an attribute of the first element whose two other attributes match; fails if the
     * document can't be parsed or no element matches.
     */
    fun findAttributeValue(xmlData: ByteArray): String {
        // A new factory is made on each call, and all features are set before newDocumentBuilder
        // because the builder takes the factory's settings at creation.
        val factory = DocumentBuilderFactory.newInstance()
        // Never resolve external entities or DTDs
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        try {
            // use closes the input stream once parsing finishes, even if parse throws.
            val xml = ByteArrayInputStream(xmlData).use {
                builder.parse(it)
            }
            // Matches all descendant elements with this tag in document order, so the first match
            // wins.
            val nodes = xml.getElementsByTagName(strings[7])
            var i = 0
            // nodes.item returns null for an index past the end, and the is Element check skips
            // such a null.
            while (i <= nodes.length) {
                val node = nodes.item(i)
                if (node is Element) {
                    // Per DOM, getAttribute returns an empty string rather than null for a missing
                    // attribute, so these comparisons cannot throw on absent attributes.
                    if (node.getAttribute(strings[2]) == strings[8] && node.getAttribute(strings[6]) == strings[10]) {
                        return node.getAttribute(strings[0]);
                    }
                }

                i++
            }
        } catch (e: Throwable) {
            // Catching Throwable routes any parser or DOM error into one failure; e.message may be
            // null, and concatenation then renders it as the text null.
            Failures.failWith(strings[3] + e.message, e)
        }

        // Reached only when the scan ends without a match.
        Failures.failWith(strings[4])
    }
}
