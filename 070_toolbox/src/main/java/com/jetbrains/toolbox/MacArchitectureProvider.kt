/*
 * Returns one of two architecture strings. It picks the second when the platform reports x86, or
 * when the process runs translated on macOS, and the first in every other case. Both strings come
 * from a table built once when the object is initialized, by splitting one packed literal into
 * length-prefixed chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs

internal object MacArchitectureProvider : kotlin.jvm.functions.Function0<String> {
    private val strings: Array<String> = unpack("", 3, 88, 2)

    override fun invoke(): String {
        // Short-circuiting means the native translation query runs only when the platform is not
        // x86 and is macOS.
        return if (PlatformInfo.isX86 || (PlatformInfo.isMacOs && NativeInteropMacOs.processIsTranslated())) strings[1] else strings[0]
    }

    // The strings are stored masked in one packed literal and restored at class load.
    private fun unpack(packed: String, firstLength: Int, key: Int, size: Int): Array<String> {
        val table = Array(size) { "" }
        var count = 0
        var chunkLength = firstLength
        var index = -1
        do {
            index++
            table[count++] = decode(key, unmask(packed.substring(index, index + chunkLength)))
            index += chunkLength
            val more = index < packed.length
            if (more) {
                chunkLength = packed[index].code
            }
        } while (more)
        return table
    }

    /**
     * A one-character chunk gets an extra XOR with 9 before decode applies the position masks.
     */
    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 76
                1 -> 127
                2 -> 117
                3 -> 20
                4 -> 81
                5 -> 64
                else -> 9
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
