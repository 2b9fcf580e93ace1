/*
 * Holds an ItemModel in a mutable state property, overriding EventSink's read-only one. A
 * companion field is unpacked once, when the class is first initialized.
 */
package com.jetbrains.toolbox

class Notifier : EventSink {
    /**
     * State starts as a model with three empty lists until something assigns a new one.
     */
    override var state = ItemModel(emptyList(), emptyList(), emptyList())

    private companion object {
        // This value is built once per class load from key 58 and interned.
        @JvmField val paramMessage = decodeString(58, decodeChars(""))

        @Suppress("NOTHING_TO_INLINE") private inline fun decodeChars(toDecode: String): CharArray {
            val chars = toDecode.toCharArray()
            // Inputs longer than one char skip the single-char XOR with 89.
            if (1 < chars.size) {
                return chars
            }
            chars[0] = chars[0].code.xor(89).toChar()
            return chars
        }

        @Suppress("NOTHING_TO_INLINE") private inline fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val c = chars[index]
                val k1 = when (index % 7) {
                    0 -> 65
                    1 -> 76
                    2 -> 114
                    3 -> 17
                    4 -> 33
                    5 -> 14
                    else -> 89
                }
                chars[index] = c.code.xor(key.xor(k1)).toChar()
            }
            return String(chars).intern()
        }
    }
}
