/*
 * Reacts to settings-store transitions: given the previous and current SettingsStore, it sets the
 * notifier's sender only when the synced flag differs between the two.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class StateChangeListener(private val notifier: Notifier, private val store: SettingsStore2) : Lambda<Unit>(1), Function1<Pair<SettingsStore, SettingsStore>, Unit> {

    companion object {
        /**
         * Decoded once from a single masked chunk with key 31; a one-character chunk is first
         * XORed with 0x2a.
         */
        private val decodedString = decodeString(31, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun decodeString(xor: Int, chunk: CharArray): String {
            val limit = chunk.size
            var index = 0
            while (true) {
                if (limit <= index) {
                    return String(chunk).intern()
                }
                val label = when {
                    index % 7 == 0 -> 86
                    index % 7 == 1 -> 50
                    index % 7 == 2 -> 54
                    index % 7 == 3 -> 94
                    index % 7 == 4 -> 59
                    index % 7 == 5 -> 58
                    else -> 42
                }
                chunk[index] = (chunk[index].code xor (xor xor label)).toChar()
                index++
            }
        }
    }

    override fun invoke(change: Pair<SettingsStore, SettingsStore>) {
        val (previous, current) = change
        if (previous.isSynced() != current.isSynced()) {
            // The new flag is read from store's state, not from current, so the sender follows
            // whatever SettingsStore2 reports at the time of the call.
            val synced = store.getState().isSynced()
            notifier.getSender().setEnabled(synced)
        }
    }
}
