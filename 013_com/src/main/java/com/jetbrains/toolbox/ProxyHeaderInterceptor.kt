/*
 * Decides, for a route and a response, whether to return a value built from response.Za() or null.
 * If any entry of response.Zp() has an Za() matching strings[0] ignoring case, addProxyHeader
 * takes over. Otherwise the configured proxy address is published to the settings' path subject
 * and null is returned. The four-slot string table is decoded once in the companion.
 */
package com.jetbrains.toolbox

import Za.ZFu
import Za.ZIy
import Za.ZU5
import Za.Zu3
import Za.Zuu

@Suppress("MagicNumber") // decoding all the strings
class ProxyHeaderInterceptor(private val settings: SettingsStore2) : ZU5 {

    override fun Za(route: ZFu?, response: Zuu): Zu3? {
        val strings = strings

        return if (response.Zp().any { it.Za().equals(strings[0], ignoreCase = true) }) {
            addProxyHeader(response.Za())
        } else {
            // unsupported challenge: report the proxy address and give up
            val proxyHost = settings.state.proxyHost
            val proxyPort = settings.state.proxyPort
            // Host and port are joined with a colon, so host h and port 3128 publish h:3128.
            settings.getPathSubject().onNext("$proxyHost:$proxyPort")
            null
        }
    }

    private fun addProxyHeader(request: Zu3): Zu3 {
        val strings = strings

        val credentials = settings.state.proxyCredentials
        // With empty credentials the value is returned unchanged, and strings[1] is never set.
        return if (credentials.isEmpty()) {
            request
        } else {
            // The credentials are encoded by ZIy.Za together with settings.storedPath before being
            // passed with strings[1] to the builder.
            val encoded = ZIy.Za(credentials, settings.storedPath)
            request.Zh().Zb(strings[1], encoded).Za()
        }
    }

    companion object {
        // Each literal is a run of segments; every segment after the first is preceded by its length.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // Two literals fill four slots in order.
            val result = arrayOfNulls<String>(4)
            var index = 0
            // The numbers 17 and 8 are the first-segment lengths, and 53 and 42 are the
            // per-literal decode keys.
            for ((encoded, firstLength, key) in listOf(Triple("", 17, 53), Triple("", 8, 42))) {
                var length = firstLength
                var position = -1
                while (true) {
                    position++
                    result[index++] = decode(key, maskShort(encoded.substring(position, position + length)))
                    position += length
                    if (position >= encoded.length) {
                        break
                    }
                    length = encoded[position].code
                }
            }
            result as Array<String>
        }

        private fun maskShort(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character segments get this extra XOR with 0x6a.
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The shifts repeat every seven characters, and each char is XORed with key XOR
                // shift.
                val shift = when (i % 7) {
                    0 -> 76
                    1 -> 42
                    2 -> 77
                    3 -> 66
                    4 -> 85
                    5 -> 72
                    else -> 106
                }
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}
