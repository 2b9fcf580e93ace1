/*
 * Handles HTTP authentication challenges for requests that go through a proxy. If any challenge's
 * scheme equals strings[1] (ignoring case), the original request is retried with a Basic
 * credential built from the configured proxy user name and the token from SettingsManager.
 * Otherwise the proxy's host and port are handed to SettingsManager.requestProxyCredentials, and
 * the calling thread blocks until that suspend call finishes. No retry request is returned in that
 * case.
 */
package com.jetbrains.toolbox

import c.a.runBlocking
import d.Authenticator
import d.Credentials
import d.Request
import d.Response
import d.Route
import java.net.InetSocketAddress

class ProxyAuthenticator(private val settingsManager: SettingsManager) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // A single matching challenge among all those in the response is enough.
        if(response.challenges().any { e ->e.scheme.equals(strings[1], ignoreCase = true) }) {
            return addProxyAuthHeader(response.request)
        }

        // If there is no route or proxy, or the address is not an InetSocketAddress, host and port
        // are both passed on as null.
        val inetSocketAddress = route?.proxy?.address() as? InetSocketAddress
        val host = inetSocketAddress?.hostName
        val port = inetSocketAddress?.port

        // runBlocking holds the client thread until the credential request completes.
        runBlocking {
            settingsManager.requestProxyCredentials(host, port)
        }

        // Even after credentials are requested, this response gets no retried request.
        return null
    }

    private fun addProxyAuthHeader(request: Request): Request {
        val un = settingsManager.getSnapshot().proxySettings().authSetting().userName()
        // With an empty user name, the request is returned unchanged, without the header.
        if(un.isEmpty()) return request

        // Credentials.basic combines the user name and token into a Basic authorization value.
        val credential = Credentials.basic(un, settingsManager.getToken())
        // header() replaces any existing value under this name instead of adding a second one.
        return request.newBuilder().header(strings[2], credential).build()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the encrypted string table.
        private fun decodeStrings(): Array<String> {
            // Fills 4 slots in two chunked passes, with first lengths 8 then 19 and keys 40 then
            // 64. Each later chunk length is read from the char after the previous chunk.
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 8
            var index = -1
            var key = 40
            var lastPart = false
            while (true) {
                index++
                result[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunkLength = 19
                index = -1
                key = 64
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only a one-char chunk gets this extra xor with 0x77.
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 31
                    2 -> 105
                    3 -> 39
                    4 -> 50
                    5 -> 69
                    else -> 119
                }
                // Each char is xored with the key combined with a mask that cycles every 7
                // positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
