/*
 * Callback with no arguments that logs a fixed message through W9.i.b and then passes each element
 * of handler.state.recordLatest().items() to handler.dispatchEvent in order.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

private class ItemProcessor(
    private val handler: UpdateEventHandler
) : () -> Unit {

    override fun invoke() {
        // The message is computed once when the class loads, so every call logs the same text.
        W9.i.b(message)
        handler.state.recordLatest().items().forEach(handler::dispatchEvent)
    }

    companion object {
        // текст сообщения хранится зашифрованным и расшифровывается при загрузке класса
        private val message: String = decode(124, prepare(""))

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask that cycles every seven positions; with key 124,
         * index 0 uses 124 xor 107 = 23.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 107
                    1 -> 34
                    2 -> 104
                    3 -> 45
                    4 -> 30
                    5 -> 86
                    else -> 76
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
