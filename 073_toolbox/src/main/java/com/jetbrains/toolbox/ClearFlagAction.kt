/*
 * Removes one key from a ConfigFile when the object is invoked as a function. The key is the
 * second of two strings that the object initializer decodes once from length-prefixed encoded
 * text, so every call reuses the same decoded table.
 */
package com.jetbrains.toolbox

internal object ClearFlagAction : Function1<ConfigFile?, Unit?> {
    private var strings : Array<String> = emptyArray()

    init {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val encoded = ""
        val encodedLength = encoded.length
        var chunkLength = 6
        var position = -1

        // Each chunk is prefixed by its length
        while (true) {
            // Position starts at -1 so that this increment lands on 0 for the first chunk; on
            // later passes it steps over the one-character length prefix.
            position++
            decoded[count++] = decodeString(28, toXorChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength

            if (position >= encodedLength) break
            // The character that follows a chunk gives the next chunk's length as its code point.
            chunkLength = encoded[position].code
        }
        @Suppress("UNCHECKED_CAST")
        val result = decoded as Array<String>
        strings = result
    }

    override fun invoke(configFile: ConfigFile?) {
        // A null argument fails the !! here, because applyTo needs a non-null file.
        applyTo(configFile!!)
    }

    fun applyTo(configFile: ConfigFile) {
        configFile.remove(strings[1])
    }

    private fun toXorChars(s: String): CharArray {
        val c = s.toCharArray()
        if (c.size < 2) {
            // Only a one-character chunk gets this extra XOR with 0x2E, before the per-position
            // pass.
            c[0] = (c[0].code xor 0x2E).toChar()
        }
        return c
    }

    private fun decodeString(i: Int, cs: CharArray): String {
        for (index in cs.indices) {
            // Each character is XORed with key i combined with one of seven pattern values chosen
            // by index % 7. For example, index 8 uses the 0x20 entry.
            cs[index] = (cs[index].code xor (i xor when (index % 7) {
                0    -> 0x3d
                1    -> 0x20
                2    -> 0x1F
                3    -> 0x37
                4    -> 0x34
                5    -> 0x44
                else -> 0x2e
            })).toChar()
        }
        return cs.concatToString().intern()
    }
}
