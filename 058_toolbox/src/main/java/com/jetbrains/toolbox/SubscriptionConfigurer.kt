/*
 * Adds one nested fN node, under a decoded key, to the builder it receives. The node comes from
 * buildObject applied to HandlerConfigurer. That in turn nests TimeoutConfigurer, so a single call
 * here builds all three levels.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

/**
 * Adds a nested node, built by [HandlerConfigurer], to the given builder.
 */
internal object SubscriptionConfigurer : (fR) -> Unit {
    /**
     * Built during object initialization, before any configure call can index it.
     */
    private val strings: Array<String> = decode("")

    override fun invoke(builder: fR) = configure(builder = builder)
    fun configure(builder: fR) {
        // Only table entry 1 is used as the key; the cast to fN throws on any other result.
        builder.a(
            strings[1],
            buildObject(HandlerConfigurer) as fN
        )
    }

    // Decodes the scrambled string table.
    private fun decode(blob: String): Array<String> {
        val result = arrayOfNulls<String>(2)
        var count = 0
        // The first chunk is 9 characters. The character after it gives the next chunk's length,
        // and that chunk starts one position later.
        var chunk = 9
        var start = -1
        while (true) {
            start++
            val chars = blob.substring(start, start + chunk).toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x1f).toChar()
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 6
                    1 -> 5
                    2 -> 89
                    3 -> 20
                    4 -> 45
                    5 -> 21
                    else -> 31
                }
                // The cyclic seven-value key is XOR-ed with 75 before being applied to each
                // character.
                chars[index] = (chars[index].code xor (75 xor key)).toChar()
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
