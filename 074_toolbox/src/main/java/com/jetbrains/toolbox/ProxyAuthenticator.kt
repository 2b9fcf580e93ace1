/*
 * Handles a proxy response for a route. If any item from response.c() has a c() equal to
 * strings[0], ignoring case, it returns response.e() with the stored proxy credentials added.
 * Otherwise it hands a call to settings.promptProxyCredentials to CY.a and returns null. The
 * credentials combine the proxy username from the settings state with settings.getStoredValue(),
 * through Ld.a.
 */
package com.jetbrains.toolbox

import c.a.CY
import d.KI
import d.LG
import d.LM
import d.LT
import d.Ld
import java.net.InetSocketAddress

class ProxyAuthenticator(private val settings: SettingsManager) : KI {
    override fun a(route: LT?, response: LM): LG? {
        return if (response.c().any { it.c().equals(strings[0], true) }) {
            response.e().withProxyAuthorization()
        } else {
            // host and port stay null when route or its address is null, or when the address is
            // not an InetSocketAddress. Reading hostName may trigger a reverse name lookup.
            val address = route?.c()?.address() as? InetSocketAddress
            val host = address?.hostName
            val port = address?.port
            CY.a { settings.promptProxyCredentials(host, port) }
            // null is returned whatever the prompt does, because the prompt is only passed to CY.a
            // here.
            null
        }
    }

    private fun LG.withProxyAuthorization(): LG {
        val username = settings.getState().getRefreshFlow().getProxy().getUsername()
        // An empty username returns the receiver unchanged, so no credentials are attached and
        // getStoredValue is not read.
        if (username.isEmpty()) return this

        val credentials = Ld.a(username, settings.getStoredValue())
        // The credentials are set under strings[2] through the b(), a(...), c() chain on the
        // receiver.
        return this.b().a(strings[2], credentials).c()
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table; every entry after the first of a segment is preceded by its length.
        init {
            val table = Array(4) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 17
            var index = -1
            var key = 115
            var lastSegment = false
            while (true) {
                index++
                table[count++] = decode(key, unmask(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                chunk = 19
                index = -1
                key = 64
                lastSegment = true
            }
            strings = table
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character chunk is changed, by XOR with 0x31; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 41
                    1 -> 115
                    2 -> 22
                    3 -> 27
                    4 -> 78
                    5 -> 74
                    else -> 49
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
