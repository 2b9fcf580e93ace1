/*
 * Reacts to a change from a previous to a current SettingsStore. It enqueues a snapshot of the
 * handler's own settings, then applies the locale and notifies state only for the fields that
 * differ. The event name comes from a private string table that the companion unpacks once.
 */
package com.jetbrains.toolbox

class StateChangeHandler2(private val handler: ActionHandler) : (Pair<SettingsStore, SettingsStore>) -> Unit {
    override fun invoke(change: Pair<SettingsStore, SettingsStore>) {
        val previous: SettingsStore = change.first
        val current: SettingsStore = change.second
        // The snapshot comes from handler.settings, not from either store in the pair, and is
        // enqueued on every call even when nothing differs.
        handler.enqueue(strings[1], handler.settings.snapshot())
        // The two checks are independent: if locale and isAllowed both change, applyLocale runs
        // before notifyState, and each gets the current store.
        if (previous.locale != current.locale) handler.applyLocale(current)
        if (previous.isAllowed != current.isAllowed) handler.notifyState(current)
    }

    private companion object {
        // Encoded strings, unpacked from length-prefixed chunks of one literal
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = "".length
            var chunk = 36
            var offset = -1
            while (true) {
                offset++
                result[count++] = decode(82, prepare(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Single-character chunks get an extra XOR before decoding
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        // XORs each character with the seed and a key cycling through seven values
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 44
                    1 -> 110
                    2 -> 70
                    3 -> 73
                    4 -> 55
                    5 -> 87
                    else -> 9
                }
                // With seed 82, index 1 gets the mask 82 xor 110 = 60.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
