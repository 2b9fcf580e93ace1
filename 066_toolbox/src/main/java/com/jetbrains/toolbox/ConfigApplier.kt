/*
 * Wraps a LocalItem as a (ToolboxSettings) -> Unit callback. Invoking it removes the item's id and
 * version from the settings, passing one of two strings from the companion pool that depends on
 * whether the item is a preview. The pool is decoded once, when the companion is first used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.LocalItem
import com.jetbrains.toolbox.serialization.ToolboxSettings

class ConfigApplier(private val item: LocalItem): (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) {
        apply(settings)
    }

    fun apply(config: ToolboxSettings) {
        config.removeApp(
            item.id(),
            item.version(),
            if (item.isPreview()) strings[0] else strings[1]
        )
    }

    private companion object {
        // Constant pool stored as length-prefixed, XOR-masked chunks
        private val strings: Array<String> = run {
            val packed = ""
            val result = ArrayList<String>(3)
            var chunkLength = 6
            var offset = 0
            while (true) {
                result += decode(26, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packed.length) break
                // After the first chunk of 6, each chunk's length is the code of the char just
                // before it, so offset steps past that prefix char.
                chunkLength = packed[offset].code
                offset++
            }
            result.toTypedArray()
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra xor with 0x3b on top of the positional mask.
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions, so index 7 reuses 77.
                val mask = when (i % 7) {
                    0 -> 77
                    1 -> 109
                    2 -> 60
                    3 -> 87
                    4 -> 1
                    5 -> 64
                    else -> 59
                }
                // Each char is xored with key xor mask; with key 26 at index 0 that is 26 xor 77 =
                // 87.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the JVM's pooled instance of the decoded text.
            return String(chars).intern()
        }
    }
}
