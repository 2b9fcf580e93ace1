/*
 * On each call, passes one fixed decoded message to W7.i.b, then walks the entries of the
 * synchronizer's project, handing them one by one to handleItemFor as ProjectEntry values.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class ItemsRefresher(private val synchronizer: CacheSynchronizer) : () -> Unit {
    private companion object {
        private val message = decode(26, unpack(""))

        private fun unpack(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x12).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 59
                    1 -> 83
                    2 -> 51
                    3 -> 99
                    4 -> 23
                    5 -> 17
                    else -> 18
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    
    override fun invoke() {
        // If Checks.getState() returns null, the loop below stops after the first entry.
        val guard = Checks.getState()
        W7.i.b(message)
        for (entry in synchronizer.getProject().get().getEntries()) {
            // An entry that is not a ProjectEntry throws ClassCastException here.
            synchronizer.handleItemFor(entry as ProjectEntry)
            if (guard == null) break
        }
    }
}
