/*
 * Supplies a newly configured XML Transformer on each call. It builds a TransformerFactory, blocks
 * access to external DTDs and stylesheets, and creates an identity Transformer. It then sets six
 * output properties, whose names and values mostly come from a string table. That table is read
 * from two blobs with different keys and starting lengths, and they fill its eleven slots in
 * order.
 */
package com.jetbrains.toolbox

import javax.xml.XMLConstants
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

private object TransformerSupplier : () -> Transformer {

    override fun invoke() : Transformer = with(TransformerFactory.newInstance().apply {
        // Keep external DTDs and stylesheets from being loaded
        setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "")
    }.newTransformer()) {
        // Names and values are paired by table index, so each pairing depends on the order in
        // which the two blobs fill the slots.
        setOutputProperty(strings[6], strings[7])
        setOutputProperty(strings[5], strings[10])
        setOutputProperty(strings[8], strings[1])
        setOutputProperty(strings[3], strings[4])
        setOutputProperty(strings[2], strings[0])

        setOutputProperty(strings[9], "")

        // with returns the last expression of its block, so the configured transformer itself is
        // the result.
        this
    }

    // Decrypts the string table from two blobs; every part after the first is preceded by its length
    private val strings: Array<String?> = run {
        val decoded = arrayOfNulls<String>(11)
        var count = 0
        var blob = ""
        var length = blob.length
        var partLength = 9
        // The first blob decodes with key 9; the second, switched in below, uses key 88.
        var key = 9
        var index = -1
        var lastBlob = false
        while (true) {
            index++
            decoded[count++] = decode(key, toChars(blob.substring(index, index + partLength)))
            index += partLength
            // If a character is left, it is the next part's length prefix in this blob; otherwise
            // the loop either ends or moves on to the second blob.
            if (index < length) {
                partLength = blob[index].code
                continue
            }
            if (lastBlob) {
                break
            }
            // Resets for the second blob: index goes back to -1 so the next pass starts at 0, and
            // this blob's first part uses the fixed length 41.
            lastBlob = true
            blob = ""
            length = blob.length
            partLength = 41
            key = 88
            index = -1
        }
        decoded
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x41).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // One mask table serves both keys; at i = 5 the mask is 110, giving an XOR of 103 with
            // key 9 and of 54 with key 88.
            val mask = when (i % 7) {
                0 -> 27
                1 -> 101
                2 -> 26
                3 -> 117
                4 -> 28
                5 -> 110
                else -> 65
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
