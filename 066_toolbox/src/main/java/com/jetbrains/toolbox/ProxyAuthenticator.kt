/*
 * Handles a response passed to a(route, response) in one of two ways. It either returns the
 * request from that response with a proxy credential added, or it passes the proxy host and port
 * to a ProxyAuthenticatorCoroutine and returns null. The credential is built from the proxy user
 * name in the current settings snapshot and the secret from readSecret. Header and challenge names
 * come from the companion's strings, which its init block fills when the class loads, before a can
 * run.
 */
package com.jetbrains.toolbox

import c.a.BP
import d.IX
import d.J1
import d.J8
import d.JV
import d.Js
import java.net.InetSocketAddress
import kotlin.jvm.internal.Ref

internal class ProxyAuthenticator(private val settings: SettingsManager) : IX {
    override fun a(route: J8?, response: J1): JV? {
        // The match against strings[3] ignores case, and one matching entry from response.c() is
        // enough. The returned request stays unchanged when no user name is set.
        if (response.c().any { challenge -> challenge.c().equals(strings[3], true) }) {
            return response.e().addProxyAuthorization()
        }
        // A null route, a null address, or an address that is not an InetSocketAddress leaves host
        // and port null instead of failing, because of the safe calls and the as? cast.
        val address = route?.c()?.address() as? InetSocketAddress
        // Host and port are held in Ref.ObjectRef holders, so the coroutine object receives
        // references to them rather than copied values.
        val host = Ref.ObjectRef<String?>()
        host.element = address?.hostName
        val port = Ref.ObjectRef<Int?>()
        port.element = address?.port
        // a returns null after the BP.a call, so this branch never yields a request from a.
        BP.a(null, ProxyAuthenticatorCoroutine(this, host, port, null), 1, null)
        return null
    }

    private fun JV.addProxyAuthorization(): JV {
        // settings.snapshot() is read on every call, so the user name is the one current at that
        // moment.
        val userName = this@ProxyAuthenticator.settings.snapshot().network().proxy().userName()
        // An empty user name returns the receiver unchanged without calling readSecret.
        if (userName.isEmpty()) {
            return this
        } else {
            // Js.a combines the user name with the secret. The result is set under strings[0]
            // through b().a(...).c(), and that call's result is what gets returned.
            val password = Js.a(userName, this@ProxyAuthenticator.settings.readSecret(), null, 4, null)
            return this.b().a(strings[0], password).c()
        }
    }

    companion object {
        private val strings = Array(4) { "" }

        // Strings are stored XOR-encoded in two blocks and decoded once when the class loads.
        init {
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = '\u0013'.code
            var offset = -1
            var key = 7
            var lastPart = false
            // Same chunk walk as ConfigSerializer's init: key 7 with a first length of 19 for the
            // first block, then key 82 with a first length of 8. At most 4 chunks fit in strings.
            while (true) {
                offset++
                strings[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                dataLength = "".length
                chunkLength = '\b'.code
                offset = -1
                key = 82
                lastPart = true
            }
        }

        /**
         * A one-character chunk is also XORed with 0x65 before decode.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        /**
         * The masks cycle every seven positions. E.g. position 0 with key 7 is XORed with 7 xor
         * 107 = 108.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 107
                    1 -> 26
                    2 -> 37
                    3 -> 10
                    4 -> 27
                    5 -> 118
                    else -> 101
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
