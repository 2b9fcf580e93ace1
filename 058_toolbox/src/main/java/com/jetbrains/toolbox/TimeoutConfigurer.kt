/*
 * Innermost step of the nesting chain. It writes the fixed integer 10000 under a decoded key into
 * whatever builder HandlerConfigurer's buildObject call supplies.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Puts the value 10000 into the given builder.
 */
internal object TimeoutConfigurer : (fR) -> Unit {
    /**
     * Decoded once, when the object is first initialized.
     */
    private val strings: Array<String> = decode("")

    override fun invoke(builder: fR) = configure(builder = builder)
    fun configure(builder: fR) {
        // The same constant is written on every call; only table entry 1 is used as the key.
        builder.a(
            strings[1],
            10000
        )
    }

    // Decodes the scrambled string table.
    private fun decode(blob: String): Array<String> {
        val result = arrayOfNulls<String>(2)
        var count = 0
        // The first chunk is 9 characters; each later length comes from the character just before
        // its chunk.
        var chunk = 9
        var start = -1
        while (true) {
            start++
            val chars = blob.substring(start, start + chunk).toCharArray()
            // One-character chunks receive an extra XOR before the positional pass.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x52).toChar()
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 70
                    1 -> 5
                    2 -> 5
                    3 -> 118
                    4 -> 116
                    5 -> 102
                    else -> 82
                }
                // The positional key cycles every seven characters and is XOR-ed with 122 first.
                chars[index] = (chars[index].code xor (122 xor key)).toChar()
            }
            result[count++] = String(chars).intern()
            start += chunk
            if (start >= blob.length) break
            chunk = blob[start].code
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }
}
