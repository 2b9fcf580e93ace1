/*
 * Passes a state change on to a listener. The instance captures a tool and a file entry, and
 * invoke hands the listener to notifyItem.
 */
package com.jetbrains.toolbox

internal class ItemNotifier(
    private val channel: InstalledTool,
    private val item: FileEntry,
) : (AbstractItemListener) -> Unit {
    override fun invoke(p1: AbstractItemListener) {
        notifyItem(p1)
    }

    /**
     * The listener receives the captured tool first and then the entry's tool.
     */
    fun notifyItem(listener: AbstractItemListener) { listener.onStateChanged(channel, item.tool) }

    companion object {
        /**
         * Decoded once at companion initialization with key 24.
         */
        private val lookupKey: String = decode(24, prepare(""))

        /**
         * Only values shorter than two chars have their first char XORed with 0x35.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        /** XORs each char with the key and a table value picked by the char's index. */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val tableValue = when (index % 7) {
                    0 -> 105
                    1 -> 114
                    2 -> 76
                    3 -> 35
                    4 -> 93
                    5 -> 68
                    else -> 53
                }
                // The mask is the key XORed with the table value for this index modulo seven.
                chars[index] = (chars[index].code xor (key xor tableValue)).toChar()
            }
            return String(chars).intern()
        }
    }
}
