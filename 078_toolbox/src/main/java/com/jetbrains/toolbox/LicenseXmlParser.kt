/*
 * Pulls one attribute value out of a license XML document. The parser is set to refuse external
 * entities, external DTD loading and XInclude. The elements with a given tag are then scanned in
 * document order, and the first one whose two attributes hold the expected values supplies the
 * result. describeStatus maps each LicenseStatus constant to a fixed label. All tag, attribute and
 * label texts come from an 18-entry table, filled once at class load by two decodeChunks passes
 * with different keys.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class LicenseXmlParser private constructor() {
    /**
     * The when has no else branch, so adding a LicenseStatus constant will not compile until it
     * gets a branch here.
     */
    fun describeStatus(status: LicenseStatus): String = when (status) {
        LicenseStatus.NOT_REQUIRED -> strings[7]
        LicenseStatus.SUBSCRIBED -> strings[8]
        LicenseStatus.NO_LICENSE -> strings[12]
        LicenseStatus.EXPIRED -> strings[17]
        LicenseStatus.UNKNOWN -> strings[15]
        LicenseStatus.IS_FALLBACK -> strings[11]
    }

    fun parseLicenseXml(licenseXml: ByteArray): String {
        val documentBuilderFactory = DocumentBuilderFactory.newInstance()
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        documentBuilderFactory.isXIncludeAware = false
        documentBuilderFactory.isExpandEntityReferences = false
        val documentBuilder = documentBuilderFactory.newDocumentBuilder()

        try {
            // use closes the in-memory stream whether parse returns or throws.
            val doc = ByteArrayInputStream(licenseXml).use { documentBuilder.parse(it) }
            val checkedLicenses = doc.getElementsByTagName(strings[4])

            for (i in 0..checkedLicenses.length) {
                val license = checkedLicenses.item(i)
                // Both attribute tests must hold; later matching elements are never examined.
                if (license is Element
                    && license.getAttribute(strings[2]) == strings[5]
                    && license.getAttribute(strings[10]) == strings[0]
                ) {
                    return license.getAttribute(strings[3])
                }
            }
        } catch (e: Throwable) {
            // Every Throwable from parsing or scanning is rethrown with its message appended to a
            // prefix label; a null message shows as "null".
            ExceptionThrower.throwWrapped(strings[1] + e.message, e)
        }

        // Reached only when parsing succeeded but no element matched; the function has no return
        // after it, so the compiler requires this call to have type Nothing.
        ExceptionThrower.throwWrapped(strings[14])
    }

    companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(18)
            // The first pass fills the table from index 0 and returns the next free index. The
            // second pass starts there, so the two groups sit next to each other in the table.
            val count = decodeChunks("", '\u0004'.code, 55, decoded, 0)
            decodeChunks("", '\u001a'.code, 81, decoded, count)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Each chunk is preceded by its length as a char; the first length is given.
        private fun decodeChunks(encoded: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            // Starts at -1 so the first chunk begins at 0; each later increment skips the length
            // char just read.
            var offset = -1
            while (true) {
                offset++
                target[count++] = decode(key, toChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    return count
                }
                chunkLength = encoded[offset].code
            }
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR with 0x27.
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 63
                    1 -> 89
                    2 -> 68
                    3 -> 70
                    4 -> 67
                    5 -> 53
                    else -> 39
                }
                // With key 55, char 0 is XORed with 55 xor 63 = 8.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
