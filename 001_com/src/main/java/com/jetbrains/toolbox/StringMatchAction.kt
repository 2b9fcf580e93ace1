/*
 * Calls selfApi.performSuspend only when the given string equals the first entry of a table that
 * the companion decodes once at class initialization.
 */
package com.jetbrains.toolbox

private class StringMatchAction constructor(
    private val selfApi: SelfApi
) {
    suspend fun invoke(value: String) {
        // Kotlin's == compares content here, so the interned copy is not needed for a match; any
        // other value returns without doing anything.
        if(value == strings[0]) {
            selfApi.performSuspend()
        }
    }
    companion object {
        // Length-prefixed segments, each XOR-decoded with a rotating key.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val packed = ""
            val result = arrayOfNulls<String>(3)
            var index = 0
            var length = '\u0007'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(21, prepare(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    break
                }
                length = packed[pos].code
            }
            result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val c = s.toCharArray()
            // Only a one-character segment gets this extra XOR before decode.
            if (c.size < 2) {
                c[0] = (c[0].code xor 0x11).toChar()
            }
            return c
        }

        private fun decode(key: Int, c: CharArray): String {
            var i = 0
            while (i < c.size) {
                c[i] = (c[i].code xor (key xor
                    when (i % 7) {
                        0 -> 0x37
                        1 -> 0x29
                        2 -> 0x16
                        3 -> 0x4d
                        4 -> 0x58
                        5 -> 0x1a
                        else -> 0x11
                    })).toChar()
                i++
            }
            return String(c).intern()
        }
    }
}
