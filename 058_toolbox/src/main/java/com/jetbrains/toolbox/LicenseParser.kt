/*
 * Turns license states and license XML into text, taking every literal from an 18-slot string
 * table decoded once in the companion. parseAttribute parses the bytes, finds the first element
 * whose two attributes match table values and returns a third attribute, reporting failures
 * through fail. getStatusMessage maps a status to a table message, so both methods depend on the
 * table's order.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class LicenseParser private constructor() {

    /**
     * The when covers every LicenseStatus constant, so adding a constant stops compilation until
     * it is mapped here.
     */
    fun getStatusMessage(state: LicenseStatus): String {
        return when(state) {
            LicenseStatus.UNKNOWN -> strings[16].toString()
            LicenseStatus.EXPIRED -> strings[12].toString()
            LicenseStatus.IS_FALLBACK -> strings[11].toString()
            LicenseStatus.NO_LICENSE -> strings[13].toString()
            LicenseStatus.SUBSCRIBED -> strings[14].toString()
            LicenseStatus.NOT_REQUIRED -> strings[4].toString()
        }
    }

    fun parseAttribute(licenseContent: ByteArray): String {
        val documentFactory = DocumentBuilderFactory.newInstance()
        // These features turn off external general and parameter entities and external DTD
        // loading, so parsing reads only the given bytes.
        documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val builder = documentFactory.newDocumentBuilder()

        try {
            val licenseDoc = ByteArrayInputStream(licenseContent).use { inputStream ->
                builder.parse(inputStream)
            }
            val assignments = licenseDoc.getElementsByTagName(strings[10])
            for( i in 0..assignments.length )
            {
                val node = assignments.item( i );
                if ( node is Element ) {
                    // The first element whose two attributes both equal their table values wins.
                    if (node.getAttribute(strings[9]) == strings[8] &&
                        node.getAttribute(strings[7])== strings[15]) {
                        return node.getAttribute(strings[1])
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable is reported with a table prefix, its message and the original cause.
            fail(strings[0] + e.message, e)
        }
        fail(strings[2])
    }

    companion object {
        // Two packed segments, decoded with different keys
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(18)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunk = ')'.code
            var pos = -1
            var key = 93
            var secondSegment = false
            while (true) {
                pos++
                result[index++] = decode(key, decodeChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = encoded[pos].code
                    continue
                }
                if (secondSegment) break
                encoded = ""
                length = encoded.length
                chunk = '\u000b'.code
                pos = -1
                key = 2
                secondSegment = true
            }
            result as Array<String>
        }

        private fun decodeChars(x: String): CharArray {
            val chars = x.toCharArray()
            if (chars.size >= 2) return chars
            chars[0] = (chars[0].code xor ';'.code).toChar()
            return chars
        }

        private fun decode(x: Int, y: CharArray): String {
            // Each char is XORed with the key and with one of seven fixed chars picked by j % 7,
            // and the resulting strings are interned.
            for (j in y.indices) y[j] = (y[j].code xor (x xor when (j % 7) {
                0 -> '/'
                1 -> 'u'
                2 -> '\''
                3 -> '\''
                4 -> 'n'
                5 -> '\u0007'
                else -> ';'
            }.code)).toChar()
            val hex = String(y)
            return hex.intern()
        }

    }
}
