/*
 * Builds an HttpServer's base URL from a decoded prefix, the bound address's host address and its
 * port. baseUrl only delegates to formatAddress. The labels table is decoded once, when the object
 * initializes, from two packed parts that each have their own key and first chunk length.
 */
package com.jetbrains.toolbox.http

import com.sun.net.httpserver.HttpServer

object ServerUrls {
    // Decodes the string table, which is packed in two parts with their own keys.
    private val labels: Array<String?> = run {
        val result = arrayOfNulls<String>(4)
        var index = 0
        var packed = ""
        var length = packed.length
        var chunkLength = 7
        var offset = -1
        var key = 36
        var secondPart = false
        // After the first part is exhausted, the loop restarts on the second part with key 105 and
        // first chunk length 12, then ends when that part runs out.
        while (true) {
            offset++
            result[index++] = decode(key, mask(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = packed[offset].code
                continue
            }
            if (secondPart) break
            packed = ""
            length = packed.length
            chunkLength = 12
            offset = -1
            key = 105
            secondPart = true
        }
        result
    }

    private fun formatAddress(server: HttpServer): String {
        return "${labels[0]}${server.address.address.hostAddress}:${server.address.port}"
    }

    fun baseUrl(server: HttpServer): String {
        return formatAddress(server)
    }

    /**
     * A one-char string gets an extra XOR on its char; longer strings are unchanged.
     */
    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x44).toChar()
        }
        return chars
    }

    /**
     * XORs every char with key xor a salt chosen by position modulo seven, then interns the
     * string.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val salt = when (position % 7) {
                0 -> 20
                1 -> 7
                2 -> 90
                3 -> 61
                4 -> 49
                5 -> 9
                else -> 68
            }
            chars[position] = (chars[position].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
