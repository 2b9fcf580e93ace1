/*
 * Delivers a state change to an item listener. invoke forwards the listener to notifyState
 * together with the tool and file entry captured at construction.
 */
package com.jetbrains.toolbox

internal class StateNotifier(
    private val channel: InstalledTool,
    private val item: FileEntry,
) : (AbstractItemListener) -> Unit {
    override fun invoke(p1: AbstractItemListener) {
        notifyState(p1)
    }

    /**
     * The argument order is the captured tool, then the tool of the captured entry.
     */
    fun notifyState(listener: AbstractItemListener) { listener.onStateChanged(channel, item.tool) }

    companion object {
        /**
         * Built once at companion initialization from key 52.
         */
        private val lookupKey: String = decode(52, prepare(""))

        /**
         * The first char is XORed with 0x74 only when the value is shorter than two chars.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        /** XORs each char with the key and a table value picked by the char's index. */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val tableValue = when (index % 7) {
                    0 -> 119
                    1 -> 91
                    2 -> 25
                    3 -> 92
                    4 -> 67
                    5 -> 4
                    else -> 116
                }
                // The key and the table value for this index modulo seven are combined first, and
                // each char is then XORed with that mask.
                chars[index] = (chars[index].code xor (key xor tableValue)).toChar()
            }
            return String(chars).intern()
        }
    }
}
