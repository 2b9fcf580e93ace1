/*
 * Resolves a stored entry to its live counterpart and passes it to a deep-link provider. Invoke
 * looks up item in the shared AbstractEntryGroup instance. If no match is found, it logs and
 * stops. If one is found, it logs the entry's sign and walks deepLinkHandler.providers, handing
 * the entry to the first provider whose matches returns true. The two log prefixes come from a
 * string table that the companion's init block decodes once with key 76.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W9

class DispatchSelectionTask(private val deepLinkHandler: DeepLinkHandler, private val item: fR) : () -> Unit {

    companion object {
        private val messages: Array<String>

        private fun unmask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor '1'.code).toChar()
            }
            return cs
        }

        // Decodes one entry of the string table with the given key
        private fun decode(key: Int, cs: CharArray): String {
            var index = 0
            while (index < cs.size) {
                val ch = cs[index]
                val salt = when (index % 7) {
                    0 -> 'l'
                    1 -> '.'
                    2 -> ' '
                    3 -> '\u0013'
                    4 -> 'u'
                    5 -> 'r'
                    else -> '1'
                }
                cs[index] = (ch.code xor (key xor salt.code)).toChar()
                index++
            }
            return String(cs).intern()
        }

        init {
            val ss = Array(2) { "" }
            var i = 0
            val s = ""
            val length = s.length
            var chunk = 37
            var pos = -1
            while (true) {
                pos++
                ss[i++] = decode(76, unmask(s.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = s[pos].code
            }
            messages = ss
        }
    }

    override fun invoke() {

        val sharedValues = AppContext.sharedValues

        val set = AbstractEntryGroup.instance
        val find = set.find(item)
        // A missing entry is only logged at W9.i.d, together with the requested item; no provider
        // is consulted.
        if (find == null) {
            W9.i.d(messages[0] + item)
            return
        }

        // From here on, item refers to the entry found in the group, not to the constructor
        // argument, which is now shadowed.
        val item = find

        W9.i.b(messages[1] + item.sign())

        for (provider in deepLinkHandler.providers) {
            if (provider.matches(item)) {
                // The first provider that matches handles the entry, and the method ends. Later
                // providers are never asked.
                provider.handle(item)
                return
            }

            // When AppContext.sharedValues is null, the loop ends after the first provider that
            // does not match.
            if (sharedValues == null) {
                break
            }
        }

    }
}
