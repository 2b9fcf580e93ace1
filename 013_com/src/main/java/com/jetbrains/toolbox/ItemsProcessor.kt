/*
 * Pulls items from the controller's model and hands them to dispatchState. InstalledTool.isDebug
 * is checked first, so outside debug mode only the first item is dispatched. A fixed message,
 * rebuilt once from a packed string, is passed to Logger.Zd before the loop.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class ItemsProcessor(private val controller: ToolboxStateController) : () -> Unit {
    override fun invoke() {
        val release = !InstalledTool.isDebug()
        Logger.Zd(message)
        for (item in controller.model.pull().items()) {
            controller.dispatchState(item)
            // Breaking after the first dispatch means an empty item list dispatches nothing, and a
            // non-debug run never goes past one item.
            if (release) break
        }
    }

    companion object {
        private val message = decode(56, toChars(""))

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        // Расшифровка строки класса
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 97
                    1 -> 84
                    2 -> 79
                    3 -> 62
                    4 -> 24
                    5 -> 95
                    else -> 34
                }
                // Key 56 is combined with a mask picked by position modulo 7.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
