/*
 * Forcibly ends a process and then waits for it to finish. It is shaped as a Consumer, so it can
 * be passed anywhere a Consumer<ProcessHandle> is expected.
 */
package com.jetbrains.toolbox

import java.util.function.Consumer

internal object ProcessKiller : Consumer<ProcessHandle> {

    private val decodedText: String = decodeString(93, toXorChars(""))

    override fun accept(handle: ProcessHandle) {
        // destroyForcibly only requests termination. The join below blocks the calling thread,
        // with no timeout, until the process has exited.
        handle.destroyForcibly()
        handle.onExit().join()
    }

    // Single-character strings get an extra XOR before decoding.
    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 92).toChar()
        return chars
    }

    // XOR-decodes the characters in place with a key that rotates every seven characters.
    private fun decodeString(key: Int, chars: CharArray): String {
        var index = 0
        while (true) {
            if (index >= chars.size) {
                val s = String(chars)
                return s.intern()
            }
            // With key 93, index 0 uses 93 xor 94 = 3.
            val mask = when (index % 7) {
                0 -> 94
                1 -> 53
                2 -> 45
                3 -> 75
                4 -> 18
                5 -> 33
                else -> 92
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            index++
        }
    }
}
