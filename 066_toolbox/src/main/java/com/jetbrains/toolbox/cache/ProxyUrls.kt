/*
 * Builds the base URL of a local HttpServer from a decoded string table: entry 1 is joined with
 * the bound host address, a colon and the port. The table is decoded once at object
 * initialization. Decoding walks two encoded blocks, each split into length-prefixed segments and
 * XORed with the block's key and a seven-position mask.
 */
package com.jetbrains.toolbox.cache

import com.sun.net.httpserver.HttpServer

object ProxyUrls {
    private val strings: Array<String> = buildStrings()

    @JvmStatic
    fun baseUrl(server: HttpServer): String = buildBaseUrl(server)

    private fun buildBaseUrl(server: HttpServer): String =
        strings[1] + server.address.address.hostAddress + ':' + server.address.port

    // Decodes the string table, which is stored in two encoded blocks with different keys
    private fun buildStrings(): Array<String> {
        val result = arrayOfNulls<String>(4)
        var index = 0
        var data = ""
        var length = data.length
        var chunk = 12
        var pos = -1
        var key = 93
        var lastBlock = false
        while (true) {
            pos++
            result[index++] = decodeString(key, toDecodeChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
                continue
            }
            if (lastBlock) break
            data = ""
            length = data.length
            chunk = 20
            pos = -1
            key = 94
            lastBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun toDecodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Single-char segments get an extra XOR with 0xc before the common decode step.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xc).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 18
                1 -> 43
                2 -> 122
                3 -> 9
                4 -> 55
                5 -> 15
                else -> 12
            }
            // For example, in the first block (key 93), position 0 uses mask 18, so the char is
            // XORed with 93 xor 18 = 79.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
