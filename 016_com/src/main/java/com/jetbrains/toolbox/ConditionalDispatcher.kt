/*
 * Acts as a String callback bound to a ToolboxController. Each value it receives is compared with
 * the second entry of a two-string table. The companion decodes that table once, when the class
 * loads. An exact match makes the controller reset its state through its access$resetState bridge.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ConditionalDispatcher(private val `this$0`: ToolboxController) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(it: String) {
        onChange(it)
    }

    fun onChange(it: String) {
        // Kotlin == compares content, so every other value leaves the controller untouched,
        // including an empty one.
        if (it == strings[1]) {
            ToolboxController.`access$resetState`(`this$0`)
        }
    }

    companion object {
        private val strings: Array<String>

        // Each chunk of the packed table is prefixed by the length of the next one
        init {
            val result = Array<String>(2) { "" }
            var count = 0
            val packed = ""
            val length = "".length
            // The first chunk's length is seeded here. Every later length is read from the char
            // that follows the previous chunk.
            var chunkLength = '\u0002'.code
            var offset = -1
            while (true) {
                offset++
                val decoded = decryptString(83, prepareChars(packed.substring(offset, offset + chunkLength)))
                result[count++] = decoded
                offset += chunkLength
                if (offset >= length) break
                chunkLength = packed[offset].code
            }
            strings = result
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only single-char chunks get this extra XOR with 30 before decryptString runs.
                chars[0] = (chars[0].code xor 30).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask that repeats every 7 positions
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val mask = when (index % 7) {
                    0 -> 82
                    1 -> 77
                    2 -> 124
                    3 -> 65
                    4 -> 55
                    5 -> 40
                    else -> 30
                }
                // With key 83 at index 0, the applied value is 83 xor 82 = 1.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
