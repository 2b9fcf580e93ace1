/*
 * Provides a default-argument bridge for CallTarget.call: a bit in a mask decides whether the
 * caller's flag or false is passed on, and a non-null marker is refused.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.Continuation

object CallHelper {
    /**
     * Message for the exception below, built once when the object is first used.
     */
    private val UNSUPPORTED_MESSAGE = decodeString(41, decodeChars(""))

    // Default-argument entry point: bit 0 of the mask replaces the flag with its default.
    @JvmStatic
    fun callDefault(target: CallTarget, flag: Boolean, continuation: Continuation<Any?>, mask: Int, marker: Any?): Any? {
        if(marker != null) {
            throw UnsupportedOperationException(UNSUPPORTED_MESSAGE)
        }
        var value = flag
        // Example: mask 1 with flag true calls target.call(false, ...), while mask 0 passes true
        // through unchanged.
        if(mask and 1 != 0) {
            value = false
        }
        return target.call(value, continuation)
    }

    private fun decodeChars(s: String) = s.toCharArray().also {
        if(it.size < 2)
        it[0] = it[0].code.xor(0x0019).toChar()
    }

    private fun decodeString(key: Int, cs: CharArray): String {
        var i2 = 0

        while (cs.size > i2) {
            val c = cs[i2]
            val i7 = when(i2 % 7) {
                0 -> 55
                1 -> 4
                2 -> 107
                3 -> 38
                4 -> 28
                5 -> 96
                else -> 25
            }
            cs[i2] = (c.code.toInt().xor(key xor i7)).toChar()
            i2++
        }
        return String(cs).intern()
    }
}
