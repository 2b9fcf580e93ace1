/*
 * Supplies credentials for proxy authentication requests. When a response challenge matches the
 * condition, the request is rebuilt with a header holding basic credentials. The username comes
 * from the settings metadata, and the password comes from getStoredString. Otherwise the proxy's
 * host and port are passed to settingsManager.requestAuthentication and no retry request is
 * returned.
 */
package com.jetbrains.toolbox

import c.a.runBlocking
import d.Authenticator
import d.Credentials
import d.Request
import d.Response
import d.Route
import java.net.InetSocketAddress
import kotlin.text.a

class ProxyAuthenticator(private val settingsManager: SettingsManager) : Authenticator {
    /**
     * Checks every challenge with a(strings[3], true) on its c() value, and one match is enough to
     * take the credential branch.
     */
    override fun authenticate(route: Route?, response: Response) = if (response.challenges().any { it.c().a(strings[3], true) }) {
        withProxyAuthorization(response.request)
    } else {
        // The address is null when there is no route or proxy, or when the address is not an
        // InetSocketAddress, and then host and port are passed as null.
        val address = route?.proxy?.address() as? InetSocketAddress
        var host = address?.hostName
        var port = address?.port

        // runBlocking holds the calling thread until requestAuthentication completes.
        runBlocking { settingsManager.requestAuthentication(host, port) }

        // Returning null here means the authenticator offers no new request for this response.
        null
    }

    private fun withProxyAuthorization(request: Request): Request {
        val username = settingsManager.getMetadata().proxy.credentials.username

        // With no stored username the original request is returned unchanged and carries no
        // credentials.
        if (username.isEmpty())
            return request

        val password = settingsManager.getStoredString()
        val credentials = Credentials.basic(username, password)
        // Builds a copy of the request with the credential value added under the header name
        // strings[1].
        return request.newBuilder()
            .a(strings[1], credentials)
            .build()
    }

    companion object {
        /**
         * Filled once when the companion initializes, and shared by every instance.
         */
        private val strings: Array<String> = decodeStrings()

        // Strings are kept masked in two segments, each chunk preceded by its length
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            // The first segment begins with a chunk length of 8 and key 125, and the second
            // segment uses key 104.
            var chunkLength = 8
            var key = 125
            var index = -1
            var lastSegment = false
            while (true) {
                index++
                table[count++] = decode(key, unmask(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < source.length) {
                    chunkLength = source[index].code
                } else if (lastSegment) {
                    break
                } else {
                    source = ""
                    chunkLength = 8
                    key = 104
                    index = -1
                    lastSegment = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR before the key is applied.
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions and is combined with the segment key for each
                // character.
                val mask = when (i % 7) {
                    0 -> 112
                    1 -> 116
                    2 -> 60
                    3 -> 101
                    4 -> 107
                    5 -> 56
                    else -> 38
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
