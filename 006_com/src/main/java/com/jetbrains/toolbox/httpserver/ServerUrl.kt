package com.jetbrains.toolbox.httpserver

import com.sun.net.httpserver.HttpServer

/**
 * Computes the base URL of a running [HttpServer] from its bound host address and port.
 */
object ServerUrl {

    private val decodedStrings = decodeAll()

    /** Decodes the obfuscated string table in two passes of length-prefixed chunks. */
    private fun decodeAll(): Array<String> {
        val strings = Array(4) { "" }
        val count = decodeChunks("", 12, 81, strings, 0)
        decodeChunks("", 7, 27, strings, count)
        return strings
    }

    /**
     * Decodes [data] into [out] from index [start]; the first chunk has [firstLength] chars,
     * each later one is preceded by a char holding its length. Returns the next free index.
     */
    private fun decodeChunks(data: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
        var count = start
        var offset = 0
        var length = firstLength
        while (true) {
            out[count++] = unscramble(key, mask(data.substring(offset, offset + length)))
            offset += length
            if (offset >= data.length) {
                return count
            }
            length = data[offset].code
            offset++
        }
    }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x43).toChar()
        }
        return chars
    }

    /** XORs every char with [key] and a position-dependent value, then interns the result. */
    private fun unscramble(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 103
                1 -> 58
                2 -> 110
                3 -> 68
                4 -> 58
                5 -> 80
                else -> 67
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }

    private fun HttpServer.baseUrl(): String = buildString {
        append(decodedStrings[2])
        append(address.address.hostAddress).append(':')
        append(address.port)
    }

    @JvmStatic
    fun getBaseUrl(server: HttpServer): String {
        return server.baseUrl()
    }
}
