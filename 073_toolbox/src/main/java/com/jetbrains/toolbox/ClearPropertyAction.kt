/*
 * Removes a fixed key from a ConfigFile when invoked as a function. The key is the first of two
 * strings that the object initializer decodes once with base key 73 from length-prefixed text.
 */
package com.jetbrains.toolbox

internal object ClearPropertyAction : Function1<ConfigFile?, Unit?> {
    private var strings : Array<String> = emptyArray()

    init {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val encoded = ""
        val encodedLength = encoded.length
        // The first chunk is 17 characters long. Each later length is read from the prefix
        // character that precedes its chunk.
        var chunkLength = 17
        var position = -1

        // Each chunk is prefixed by its length
        while (true) {
            // This steps over the length prefix, or moves from -1 to 0 on the first pass.
            position++
            decoded[count++] = decodeString(73, toXorChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength

            if (position >= encodedLength) break
            chunkLength = encoded[position].code
        }
        @Suppress("UNCHECKED_CAST")
        val result = decoded as Array<String>
        strings = result
    }

    override fun invoke(configFile: ConfigFile?) {
        // Fails on a null file before applyTo runs.
        applyTo(configFile!!)
    }

    fun applyTo(configFile: ConfigFile) {
        configFile.remove(strings[0])
    }

    private fun toXorChars(s: String): CharArray {
        val c = s.toCharArray()
        if (c.size < 2) {
            // An extra XOR with 0x7A is applied only when the chunk has a single character.
            c[0] = (c[0].code xor 0x7A).toChar()
        }
        return c
    }

    private fun decodeString(i: Int, cs: CharArray): String {
        for (index in cs.indices) {
            // The key cycles every seven characters. For example, index 3 XORs with 73 xor 0x1B,
            // and index 10 uses the same value again.
            cs[index] = (cs[index].code xor (i xor when (index % 7) {
                0    -> 0x27
                1    -> 0x1D
                2    -> 0x02
                3    -> 0x1B
                4    -> 0x15
                5    -> 0x2E
                else -> 0x7A
            })).toChar()
        }
        // The decoded string is interned, so equal strings share one JVM instance.
        return cs.concatToString().intern()
    }
}
