/*
 * Answers a response from the client: if any entry of response.b() has a c() equal to strings[3]
 * (case-insensitive), it returns a rebuilt request carrying proxy credentials. Otherwise it blocks
 * on a proxy log-in prompt and returns null. Every header name and key comes from the companion
 * strings array, decoded once when the class loads.
 */
package com.jetbrains.toolbox

import d.H7
import d.I5
import d.IC
import d.Ja
import d.Jh
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress

class ProxyContext(private val client: Downloader) : H7 {

    /**
     * Returns the request unchanged when no proxy user name is set. Otherwise it copies the
     * request via b(), adds strings[0] with the value IC.a derives from the user name and the
     * client's device id, and finishes the copy with b().
     */
    private fun withProxyAuthorization(request: I5): I5 {
        val credentials = client.context.settings.proxy.userName

        if (credentials.isEmpty()) return request

        val auth = IC.a(credentials, client.deviceId)
        return request.b().a(strings[0], auth).b()
    }

    override fun a(route: Jh?, response: Ja): I5? {
        val flag = RuntimeFlag.value()
        val headers = response.b()

        when {
            headers.any { it.c().equals(strings[3], true) } -> return withProxyAuthorization(response.d())
            else -> {
                val proxy = route?.c()
                val proxySocket = proxy?.address()
                // Host and port are filled in only when RuntimeFlag.value() is non-null and the
                // proxy address is an InetSocketAddress; in every other case both stay null and
                // the prompt opens with no server.
                val socketAddress = if (flag != null) proxySocket else null
                val proxyAddress = socketAddress as? InetSocketAddress
                val server = proxyAddress?.hostName
                val port = proxyAddress?.port
                runBlocking {
                    ProxyAuthRequester(client.context.settings.proxy).showProxyLogInModal(server, port)
                    client.context
                }
                return null
            }
        }
    }

    companion object {
        // Decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val out = ArrayList<String>(4)
            decodeSegment(out, "", 19, 61)
            decodeSegment(out, "", 8, 57)
            return out.toTypedArray()
        }

        // Each entry after the first is prefixed by a char holding its length
        private fun decodeSegment(out: MutableList<String>, data: String, firstLength: Int, seed: Int) {
            var index = 0
            var length = firstLength
            while (true) {
                out += decode(seed, unmask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) return
                length = data[index].code
                index++
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x61).toChar()
            return chars
        }

        /**
         * Each char is XORed with seed xor a mask picked by its position mod 7, and the result is
         * interned. For example, with seed 61 the char at position 8 gets 8 % 7 = 1, mask 123, key
         * 61 xor 123 = 70.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 71
                    1 -> 123
                    2 -> 71
                    3 -> 49
                    4 -> 8
                    5 -> 16
                    else -> 97
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
