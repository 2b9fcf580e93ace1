/*
 * Removes one property from a VmOptions when invoked. The property name is the second of two
 * strings that are built when the object initialises. The builder splits a packed string into
 * length-prefixed segments and decodes each of them.
 */
package com.jetbrains.toolbox

internal object ConfigApplier : (VmOptions) -> Unit {
    override fun invoke(options: VmOptions) {
        options.removeProperty(strings[1])
    }

    /**
     * This is initialised with the object, so it is ready before any call to invoke.
     */
    private val strings = buildStrings()

    @Suppress("UNCHECKED_CAST")
    private fun buildStrings(): Array<String> {
        val packed = ""
        val result = arrayOfNulls<String>(2)
        var count = 0
        // The first segment has a fixed length of 6, and each later length is read from the
        // character before its segment.
        var length = 6
        var offset = -1
        // Every segment after the first is preceded by a character holding its length.
        while (true) {
            // The increment moves past the length character, so a segment that follows a length at
            // offset k starts at k + 1.
            offset++
            result[count++] = decode(92, toChars(packed.substring(offset, offset + length)))
            offset += length
            if (offset >= packed.length) break
            length = packed[offset].code
        }
        // The cast assumes the loop filled both slots.
        return result as Array<String>
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-character segment is xored once more with a fixed constant.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5a).toChar()
        }
        return chars
    }

    private fun decode(value: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The key 92 is mixed with a value chosen by index % 7, a pattern that repeats every
            // seven characters.
            chars[index] = (chars[index].code xor (value xor when (index % 7) {
                0 -> 1
                1 -> 42
                2 -> 11
                3 -> 45
                4 -> 82
                5 -> 114
                else -> 90
            })).toChar()
        }
        return String(chars).intern()
    }
}
