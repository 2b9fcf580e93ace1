/*
 * A singleton function object that removes one system property from a VmOptionsEditor, taking the
 * property name from a small string table built once during initialization by XOR-decoding chunks
 * of a packed string.
 */
package com.jetbrains.toolbox

internal object RemoveSystemPropertyLambda : (VmOptionsEditor) -> Unit {
    override fun invoke(editor: VmOptionsEditor) {
        // The property name is the first entry of the decoded table.
        editor.removeSystemProperty(strings[0])
    }

    private fun decodeChars(s: String): CharArray {
        val charArray = s.toCharArray()
        if (charArray.size < 2) {
            // Only a single-character chunk gets this extra XOR before the position-keyed pass.
            charArray[0] = (charArray[0].code xor 0xc).toChar()
        }
        return charArray
    }

    private fun decryptString(key: Int, chars: CharArray): String {
        for (i2 in chars.indices) {
            // Each character is XORed with the key combined with a value that cycles with the
            // position modulo 7.
            chars[i2] = (chars[i2].code xor (key xor when (i2 % 7) {
                0 -> 81
                1 -> 121
                2 -> 109
                3 -> 32
                4 -> 108
                5 -> 124
                else -> 12
            })).toChar()
        }
        return String(chars).intern()
    }

    // Length-prefixed chunks of the packed table, each XOR-decoded.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        val packed = ""
        var count = 0
        var chunkLength = '\u0016'.code
        var offset = -1
        while (true) {
            offset++
            result[count++] = decryptString(92, decodeChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= packed.length) break
            // The character right after each chunk gives the next chunk's length.
            chunkLength = packed[offset].code
        }
        result as Array<String>
    }
}
