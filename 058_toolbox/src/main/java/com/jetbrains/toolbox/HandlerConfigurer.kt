/*
 * Adds one nested fN node, under a decoded key, to the builder it receives. The node comes from
 * buildObject applied to TimeoutConfigurer. SubscriptionConfigurer nests this object in turn,
 * giving the chain Subscription, Handler, Timeout.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

/**
 * Adds a nested node, built by [TimeoutConfigurer], to the given builder.
 */
internal object HandlerConfigurer : (fR) -> Unit {
    /**
     * Decoded once when the object is first initialized, so the table exists before any configure
     * call reads it.
     */
    private val strings: Array<String> = decode("")

    override fun invoke(builder: fR) = configure(builder = builder)
    fun configure(builder: fR) {
        // A fresh nested node is built on every call; the cast to fN throws if buildObject returns
        // another type.
        builder.a(
            strings[0],
            buildObject(TimeoutConfigurer) as fN
        )
    }

    // Decodes the scrambled string table.
    private fun decode(blob: String): Array<String> {
        val result = arrayOfNulls<String>(2)
        var count = 0
        // The first string is 14 characters. The next length is read from blob[14], and that
        // string starts at 15.
        var chunk = 14
        var start = -1
        while (true) {
            start++
            val chars = blob.substring(start, start + chunk).toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x3e).toChar()
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 60
                    1 -> 4
                    2 -> 66
                    3 -> 58
                    4 -> 118
                    5 -> 92
                    else -> 62
                }
                // Each character is XOR-ed with 106 combined with a key chosen by position modulo
                // 7.
                chars[index] = (chars[index].code xor (106 xor key)).toChar()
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
