/*
 * Passes a VersionCheckMessage to selfApi.runScoped with the second entry of a string table that
 * the companion decodes once at class initialization.
 */
package com.jetbrains.toolbox

private class ScopedSuspendAction constructor(
    private val selfApi: SelfApi
) {
    suspend fun invoke(message: VersionCheckMessage) {
        // The call suspends, so invoke returns only after runScoped finishes or throws.
        selfApi.runScoped(strings[1], message)
    }
    companion object {
        // Length-prefixed segments, each XOR-decoded with a rotating key.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val packed = ""
            // Three slots, so packed must hold exactly three segments: a fourth would index past
            // the end, and a missing one would leave a null slot behind the unchecked cast.
            val result = arrayOfNulls<String>(3)
            var index = 0
            var length = '\n'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(77, prepare(packed.substring(pos, pos + length)))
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
            if (c.size < 2) {
                c[0] = (c[0].code xor 0x0e).toChar()
            }
            return c
        }

        private fun decode(key: Int, c: CharArray): String {
            var i = 0
            // The key for character i is key xor the table entry for i % 7, so characters 0, 7 and
            // 14 share one entry.
            while (i < c.size) {
                c[i] = (c[i].code xor (key xor
                    when (i % 7) {
                        0 -> 0x63
                        1 -> 0x33
                        2 -> 0x27
                        3 -> 0x1c
                        4 -> 0x2d
                        5 -> 0x47
                        else -> 0x0e
                    })).toChar()
                i++
            }
            return String(c).intern()
        }
    }
}
