/*
 * ItemProcessor passes a fixed decoded message to W7.i.b, then hands every item of the item
 * manager's root state to processItem, in the order items() yields them.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class ItemProcessor(private val itemManager: ItemManager) : () -> Unit {

    override fun invoke() {
        W7.i.b(MESSAGE)
        itemManager.root.state().items().forEach { itemManager.processItem(it) }
    }

    private companion object {
        // The log message is stored encrypted
        private val MESSAGE: String = decode(65, toChars(""))

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // The mask repeats every seven positions, so position 8 uses the same mask as position
            // 1.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 15
                    1 -> 75
                    2 -> 80
                    3 -> 3
                    4 -> 105
                    5 -> 58
                    else -> 57
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
