package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Maps license states to display text and pulls one attribute out of license XML, taking the text
 * it compares or reports from a private string table. The table is built once when the object
 * initializes: toStrings fills 18 slots by running decryptAll over two encoded blobs, and each
 * chunk passes through toCharBuffer and then decryptString. readAttribute reads the tag name, both
 * attribute filters, the returned attribute name and its failure messages from that table, so
 * every index used must match the table's order.
 */
object LicenseXmlParser {

    fun toStatusString(state: LicenseState): String {
        // The when is exhaustive over LicenseState, so a new state will not compile until it is
        // given a table index here; no two states share an index.
        return when (state) {
            LicenseState.NOT_REQUIRED -> strings[17]
            LicenseState.SUBSCRIBED -> strings[10]
            LicenseState.NO_LICENSE -> strings[14]
            LicenseState.EXPIRED -> strings[12]
            LicenseState.UNKNOWN -> strings[15]
            LicenseState.IS_FALLBACK -> strings[16]
        }
    }


    /**
     * Returns the named attribute of the first element with the table's tag whose two filter
     * attributes equal fixed table values; parse errors and a missing match both go to fail.
     */
    fun readAttribute(xml: ByteArray): String {
        val factory = DocumentBuilderFactory.newInstance()
        // No external entities or DTDs are resolved while parsing
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        try {
            // use closes the byte stream even when parse throws.
            val document = ByteArrayInputStream(xml).use { builder.parse(it) }
            val nodes = document.getElementsByTagName(strings[4])
            for (i in 0..nodes.length) {
                val node = nodes.item(i)
                // The is-check skips non-element nodes, and getAttribute yields an empty string
                // for an absent attribute, so an element lacking either filter attribute just
                // fails the match.
                if (node is Element
                        && node.getAttribute(strings[13]) == strings[6]
                        && node.getAttribute(strings[3]) == strings[7]) {
                    return node.getAttribute(strings[0])
                }
            }
        } catch (e: Throwable) {
            // The exception's message is appended to the failure text and the exception itself is
            // passed along as the cause.
            fail("${strings[2]}${e.message}", e)
        }
        // Reached only when no element matched; because the function must return a String, this
        // call cannot complete normally.
        fail(strings[11])
    }


    private val strings = toStrings()


    private fun toStrings(): Array<String> {
        // There are exactly 18 slots, and the two decryptAll calls together must fill each one, or
        // a null would pass the unchecked cast below.
        val es = arrayOfNulls<String>(18)
        // The returned count is the next free slot, so the second blob continues where the first
        // stopped.
        val count = decryptAll(es, 0, "", '\u0005'.code, 56)
        decryptAll(es, count, "", '\u000b'.code, 43)
        @Suppress("UNCHECKED_CAST")
        return es as Array<String>
    }


    // Each encrypted blob is a run of chunks; every chunk after the first is preceded by its length as a char
    private fun decryptAll(es: Array<String?>, start: Int, encrypted: String, firstLength: Int, key: Int): Int {
        // Example: with firstLength 5, the first chunk is chars 0 to 4; if char 5 has code 3, pos
        // moves to 6 and the next chunk is chars 6 to 8.
        var count = start
        var length = firstLength
        var pos = 0
        while (true) {
            es[count++] = decryptString(key, toCharBuffer(encrypted.substring(pos, pos + length)))
            pos += length
            if (pos >= encrypted.length) {
                return count
            }
            length = encrypted[pos].code
            pos++
        }
    }


    /**
     * XORs each char in place with the key combined with a seven-value cycle chosen by i % 7, then
     * interns the result; at i = 8, i % 7 is 1, so that char is XORed with key xor 5.
     */
    private fun decryptString(key: Int, encryptedString: CharArray): String {
        val encryptedStringLength = encryptedString.size
        var i = 0
        while (i < encryptedStringLength) {
            encryptedString[i] = (encryptedString[i].code xor (key xor when (i % 7) {
                0 -> 58
                1 -> 5
                2 -> 69
                3 -> 1
                4 -> 105
                5 -> 26
                else -> 11
            })).toChar()
            i++
        }
        return String(encryptedString).intern()
    }


    /**
     * Single-character chunks get an extra XOR with 0xb before decryptString runs; longer chunks
     * pass through unchanged.
     */
    private fun toCharBuffer(encryptedString: String): CharArray {
        var encryptedStringChars = encryptedString.toCharArray()
        if (encryptedStringChars.size < 2) {
            encryptedStringChars[0] = (encryptedStringChars[0].code xor 0xb).toChar()
        }
        return encryptedStringChars
    }
}
