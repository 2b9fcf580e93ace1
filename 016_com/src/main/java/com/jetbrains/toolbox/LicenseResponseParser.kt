/*
 * Turns license data into text. statusMessage maps each LicenseStatus to a message from
 * decodedStrings. findAttributeInXml parses an XML body with external entities and DTD loading
 * switched off, then returns one attribute of the first element that matches a tag name and two
 * attribute values. Both failure paths end in ErrorUtils.throwWrapped, so the parser either
 * returns a value or throws. The lookup table is decoded once from two packed strings, with keys
 * 108 and 5.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object LicenseResponseParser {
    /**
     * Entries from the second call start right after the first call's entries, so an index such as
     * 10 or 16 may come from either table.
     */
    private val decodedStrings: Array<String> = ArrayList<String>().also { table ->
        unpackStrings("", 4, 108, table)
        unpackStrings("", 6, 5, table)
    }.toTypedArray()

    fun statusMessage(status: LicenseStatus): String {
        // The when is exhaustive over the enum, so adding a LicenseStatus constant breaks
        // compilation until it gets a message.
        return when (status) {
            LicenseStatus.NOT_REQUIRED -> decodedStrings[10]
            LicenseStatus.SUBSCRIBED -> decodedStrings[1]
            LicenseStatus.NO_LICENSE -> decodedStrings[8]
            LicenseStatus.EXPIRED -> decodedStrings[2]
            LicenseStatus.UNKNOWN -> decodedStrings[3]
            LicenseStatus.IS_FALLBACK -> decodedStrings[13]
        }
    }

    fun findAttributeInXml(body: ByteArray): String {
        val dbFactory = DocumentBuilderFactory.newInstance()
        // Keep external entities and DTDs out of the parsed response.
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        dbFactory.isExpandEntityReferences = false
        // The features apply to builders created after they are set. An unsupported feature throws
        // ParserConfigurationException above this line, outside the try, so it escapes unwrapped.
        val dBuilder = dbFactory.newDocumentBuilder()

        try {
            val doc = ByteArrayInputStream(body).use { stream -> dBuilder.parse(stream) }
            val listOfProducts = doc.getElementsByTagName(decodedStrings[15])
            // The range includes length itself. NodeList.item returns null past the end, and the
            // is Element check skips that null.
            for (i in 0..listOfProducts.length) {
                val product = listOfProducts.item(i)

                if (product is Element) {
                    val element = product
                    // Both attributes must match exactly. The first matching element wins, and
                    // later ones are never examined.
                    if (element.getAttribute(decodedStrings[0]) == decodedStrings[16] && element.getAttribute(
                            decodedStrings[7]
                        ) == decodedStrings[14]
                    ) {
                        return element.getAttribute(decodedStrings[9])
                    }
                }
            }
        } catch (e: Throwable) {
            // Any throwable from parsing or searching, errors included, is passed on wrapped, with
            // its message appended to a fixed prefix.
            ErrorUtils.throwWrapped(decodedStrings[6] + e.message, e)
        }

        // This is reached only when no element matched. The function declares String and has no
        // return here, so throwWrapped must return Nothing.
        ErrorUtils.throwWrapped(decodedStrings[11])
    }

    // Splits the packed table into length-prefixed chunks and decodes each one.
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: MutableList<String>) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            target.add(decodeChars(key, maskChars(packed.substring(index, index + length))))
            index += length
            if (index >= packed.length) {
                break
            }
            length = packed[index].code
        }
    }

    private fun maskChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks are XORed with 0x70 before decoding.
            chars[0] = (chars[0].code xor 0x70).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mix = when (index % 7) {
                0 -> 109
                1 -> 106
                2 -> 32
                3 -> 74
                4 -> 107
                5 -> 114
                else -> 112
            }
            // At index 0 the mix is 109, so key 108 XORs that char with 1, and key 5 XORs it with
            // 104.
            chars[index] = (chars[index].code xor (key xor mix)).toChar()
        }
        return String(chars).intern()
    }
}
