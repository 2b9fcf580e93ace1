/*
 * Turns a fR key into a product entry and hands that entry to the first of the UriHandler's
 * providers that accepts it. If ProductFactory.parse returns null, the key is logged and nothing
 * else happens. Otherwise the entry's serialized form is logged, and the providers are tried in
 * order. Only the first one whose test passes gets accept. If no provider passes, nothing further
 * happens.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

internal class LookupDispatcher(
    private val handler: UriHandler,
    private val key: fR,
) : () -> Unit {
    override fun invoke() {
        val entry = ProductFactory.parse(key)
        if (entry == null) {
            W7.i.d(strings[0] + key)
            return
        }

        W7.i.b(strings[1] + entry.serialized)

        // firstOrNull stops at the first match, so later providers are neither tested nor given
        // the entry.
        handler.providers.firstOrNull { it.test(entry) }?.let { provider ->
            provider.accept(entry)
        }
    }

    companion object {
        // Packed string table of length-prefixed entries
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            var length = 37
            var pos = 0
            while (true) {
                // Every entry is decoded with the same fixed key.
                table[count++] = decode(117, unmask(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) break
                length = data[pos++].code
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 7
                    1 -> 94
                    2 -> 104
                    3 -> 4
                    4 -> 91
                    5 -> 34
                    else -> 15
                }
                // The mask is chosen by index modulo seven and combined with the key before the
                // XOR.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
