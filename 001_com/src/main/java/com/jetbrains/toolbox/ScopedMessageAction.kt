/*
 * Forwards a ConfigSnapshot to selfApi.runScoped together with the second string of a table that
 * the companion decodes once, when the class initializes.
 */
package com.jetbrains.toolbox

private class ScopedMessageAction constructor(
    private val selfApi: SelfApi
) {
    suspend fun invoke(configSnapshot: ConfigSnapshot) {
        selfApi.runScoped(strings[1], configSnapshot)
    }
    companion object {
        // Length-prefixed segments, each XOR-decoded with a rotating key.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val packed = ""
            val result = arrayOfNulls<String>(3)
            var index = 0
            var length = '\n'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(92, prepare(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    break
                }
                // The character after a segment gives the next segment's length; with '\n' (10)
                // first, the next length character sits at index 10 and the next segment starts at
                // 11.
                length = packed[pos].code
            }
            result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val c = s.toCharArray()
            // Only one-character segments get this extra XOR before decode.
            if (c.size < 2) {
                c[0] = (c[0].code xor 0x72).toChar()
            }
            return c
        }

        private fun decode(key: Int, c: CharArray): String {
            var i = 0
            while (i < c.size) {
                c[i] = (c[i].code xor (key xor
                    when (i % 7) {
                        0 -> 0x23
                        1 -> 0x66
                        2 -> 0x5e
                        3 -> 0x13
                        4 -> 0x2e
                        5 -> 0x16
                        else -> 0x72
                    })).toChar()
                i++
            }
            return String(c).intern()
        }
    }
}
