/*
 * Holds a serializable key/value pair whose order is serialized as order_value; the companion
 * fills a ten-slot string table at class load and builds DEFAULT from slot 6 with order 10000.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderedItem(val key: String = "", val value: String = "", @SerialName("order_value") val order: Int) {

companion object {
    // String table, kept encoded and decoded once when the class loads
    private val STRINGS: Array<String?> = decodeStrings()

    /**
     * Declared after STRINGS because companion properties initialize in order, and this one reads
     * the table.
     */
    private val DEFAULT = OrderedItem(
            "",
            STRINGS[6]!!,
            10000
    )

    // Reads the length-prefixed chunks of both encoded blocks into the table
    private fun decodeStrings(): Array<String?> {
        val result = arrayOfNulls<String>(10)
        var count = 0
        var blob = ""
        var length = blob.length
        var chunk = 11
        var pos = -1
        var key = 15
        var lastBlock = false
        while (true) {
            // pos starts at -1, so each step lands just past a length char: the first chunk covers
            // 0 to 10, and char 11 gives the next length.
            pos++
            result[count++] = decode(key, flip(blob.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = blob[pos].code
                continue
            }
            if (lastBlock) {
                break
            }
            blob = ""
            length = blob.length
            chunk = 4
            pos = -1
            key = 76
            lastBlock = true
        }
        return result
    }

    private fun flip(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // Only single-char chunks get this extra XOR with 0x14.
            cs[0] = (cs[0].code xor 0x14).toChar()
        }
        return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
        for (i in cs.indices) {
            val mask = when (i % 7) {
                0 -> 61
                1 -> 83
                2 -> 17
                3 -> 93
                4 -> 71
                5 -> 80
                else -> 20
            }
            // Each char is XORed with key xor a mask that repeats every seven positions.
            cs[i] = (cs[i].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
}
