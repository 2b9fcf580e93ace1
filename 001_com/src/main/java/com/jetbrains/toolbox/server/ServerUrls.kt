/*
 * Keeps a small table of strings decoded once, when the object is initialised, and builds a
 * server's base URL from one entry plus the bound address and port.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpServer

object ServerUrls {

    private val strings: Array<String?> = initStrings()

    // The string table is stored XOR-encoded in two parts; each chunk length after the first is read from the encoded text.
    private fun initStrings(): Array<String?> {
        // Room for four entries; count advances once for each chunk decoded across both parts.
        val result = arrayOfNulls<String>(4)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunk = 12
        // pos starts one before the first chunk, and the increment at the loop top skips each
        // length character, so every later chunk begins just after its length marker.
        var pos = -1
        var key = 126
        var secondPart = false
        while (true) {
            pos++
            result[count++] = decode(key, toChars(encoded.substring(pos, pos + chunk)))
            pos += chunk
            // While text remains, the character at pos gives the next chunk's length.
            if (pos < length) {
                chunk = encoded[pos].code
                continue
            }
            // After the second part, stop; otherwise switch to the second part with its own
            // first-chunk length and key.
            if (secondPart) {
                break
            }
            encoded = ""
            length = encoded.length
            chunk = 7
            pos = -1
            key = 113
            secondPart = true
        }
        return result
    }

    @JvmStatic
    fun getBaseUrl(server: HttpServer): String {
        // Joins table entry 2, the host address text and the port, separated by a colon.
        return "${strings[2]}${server.getAddress().getAddress().getHostAddress()}:${server.getAddress().getPort()}"
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x59).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 115
                1 -> 74
                2 -> 60
                3 -> 50
                4 -> 41
                5 -> 94
                else -> 89
            }
            // Each character is XORed with the key combined with a mask that repeats every seven
            // positions.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
