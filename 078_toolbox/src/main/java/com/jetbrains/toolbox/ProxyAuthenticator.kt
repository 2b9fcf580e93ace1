/*
 * Given a route and a response, a(...) either returns a rebuilt request that carries one added
 * header or returns null. It decides by checking the response's challenge entries against
 * strings[2]. When there is no match, it reports the configured host and port to
 * config.keyListeners instead. The header value is built by JE.a from config.state.user and
 * config.storedToken. The companion fills the strings table once, when the class loads.
 */
package com.jetbrains.toolbox

import c.I9
import c.JE
import c.J_
import c.Kf
import c.Km

class ProxyAuthenticator(private val config: UpdateContext) : I9 {

    override fun a(route: Km?, response: Kf): J_? {
        // This matches when any entry of response.b() has an a() equal to strings[2], ignoring
        // case; an empty list falls to the else branch.
        return if (response.b().any { it.a().equals(strings[2], ignoreCase = true) }) {
            addProxyHeader(response.d())
        } else {
            val host = config.state.host
            val port = config.state.port
            val address = "$host:$port"
            // The address reaches listeners as "host:port", for example "proxy:8080", and the null
            // result means no new request is produced.
            config.keyListeners.fire(address)
            null
        }
    }

    private fun addProxyHeader(header: J_): J_ {
        val authString = config.state.user
        if (authString.isEmpty()) return header
        // The request is rebuilt through its b() builder, with header strings[0] added before
        // build.
        return header.b().a(strings[0], JE.a(authString, config.storedToken)).b()
    }

    companion object {
        // String constants are stored obfuscated and decoded when the class is loaded.
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(4)
            // The second block starts at the index the first returned, so the four slots fill in
            // order without overlap.
            val next = decodeBlock("", '\u0013', 123, decoded, 0)
            decodeBlock("", '\u0011', 121, decoded, next)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Each segment is preceded by a char holding its length; the first length is given.
        private fun decodeBlock(blob: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var offset = 0
            var more = true
            while (more) {
                target[index++] = unmask(key, prepare(blob.substring(offset, offset + length)))
                offset += length
                more = offset < blob.length
                if (more) {
                    length = blob[offset].code
                    offset++
                }
            }
            return index
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // Only a one-char segment gets this extra XOR with a fixed constant before
                // unmasking.
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 29
                    1 -> 79
                    2 -> 88
                    3 -> 26
                    4 -> 82
                    5 -> 90
                    else -> 83
                }
                // Each char is XORed with key combined with a mask that repeats every seven chars;
                // index 8 gives 8 % 7 = 1, the same mask as index 1.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
