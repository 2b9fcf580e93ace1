/*
 * Holds the latest EntryCollection in an AtomicReference, so getState always returns one whole
 * snapshot written by setState. It starts with an empty collection, so getState returns a value
 * even before the first reload.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

/**
 * Thread-safe holder that exposes the current application state.
 */
class StateHolder : AppContext {
    private var state: AtomicReference<EntryCollection> =
        AtomicReference(EntryCollection(emptyList(), emptyList(), emptyList()))

    override fun getState(): EntryCollection {
        return state.get()
    }

    /**
     * Updates the holder with a freshly built entry collection.
     */
    fun setState(baseState: EntryCollection) {
        // Replaces the whole reference in one step; readers that already fetched the earlier
        // snapshot keep using it unchanged.
        state.set(baseState)
    }

    private companion object {
        // Decoded string table, filled when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = 0x05
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(70, mask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            return result as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the fixed seed XORed with a step chosen by index mod 7,
         * then interned.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val step = when (index % 7) {
                    0 -> 33
                    1 -> 50
                    2 -> 92
                    3 -> 10
                    4 -> 127
                    5 -> 86
                    else -> 23
                }
                chars[index] = (chars[index].code xor (seed xor step)).toChar()
            }
            return String(chars).intern()
        }
    }
}
