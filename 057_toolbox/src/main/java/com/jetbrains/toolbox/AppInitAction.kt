/*
 * Removes one option from a settings file; the option name comes from a string table decoded once
 * when the object is first initialized. Decoding splits encoded text into length-prefixed chunks
 * and XORs each character with the key combined with a mask that depends on its position.
 */
package com.jetbrains.toolbox

internal object AppInitAction : (SettingsFile) -> Unit {
    private val strings: Array<String> = decodeTable()

    override fun invoke(settingsFile: SettingsFile) {
        configure(settingsFile)
    }

    fun configure(settingsFile: SettingsFile) {
        settingsFile.removeOption(strings[0])
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
        val table = arrayOfNulls<String>(2)
        decodeChunks("", 17, 84, table, 0)
        return table as Array<String>
    }

    // Splits the encoded text into chunks; every chunk after the first is preceded by its length.
    private fun decodeChunks(encoded: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var pos = 0
        while (true) {
            // Each chunk fills the next table slot, and the returned count lets another pass
            // continue filling after it.
            table[count++] = xorDecode(key, decodeChars(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= encoded.length) {
                return count
            }
            chunkLength = encoded[pos].code
            pos++
        }
    }

    private fun decodeChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // Single-character chunks get an extra XOR before the position-based pass.
            cs[0] = (cs[0].code xor 0x16).toChar()
        }
        return cs
    }

    private fun xorDecode(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            // Masks repeat every seven characters, so index 7 reuses the index 0 mask.
            val mask = when (index % 7) {
                0 -> 84
                1 -> 15
                2 -> 85
                3 -> 45
                4 -> 75
                5 -> 42
                else -> 22
            }
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
