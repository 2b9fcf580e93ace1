/*
 * Calls selfApi.performSuspend each time invoke runs, ignoring its Unit argument. The companion
 * still builds a two-slot string table at class initialization, with the same segment splitting
 * and XOR decoding as the other actions here.
 */
package com.jetbrains.toolbox

private class SuspendUnitAction constructor(
    private val selfApi: SelfApi
) {
    /**
     * The argument carries no data; the call just suspends until performSuspend returns.
     */
    suspend fun invoke(unit: Unit) {
        selfApi.performSuspend()
    }

    companion object {
        // Length-prefixed segments, each XOR-decoded with a rotating key.
        @Suppress("UNCHECKED_CAST", "unused")
        private val strings: Array<String> = run {
            val packed = ""
            // Two slots, so packed must split into at most two segments or index++ overflows the
            // array.
            val result = arrayOfNulls<String>(2)
            var index = 0
            var length = '\n'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(116, prepare(packed.substring(pos, pos + length)))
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
                c[0] = (c[0].code xor 0x37).toChar()
            }
            return c
        }

        private fun decode(key: Int, c: CharArray): String {
            var i = 0
            while (i < c.size) {
                // Every character is XORed with key 116 combined with the entry chosen by i % 7.
                c[i] = (c[i].code xor (key xor
                    when (i % 7) {
                        0 -> 0x6d
                        1 -> 0x66
                        2 -> 0x6c
                        3 -> 0x77
                        4 -> 0x32
                        5 -> 0x72
                        else -> 0x37
                    })).toChar()
                i++
            }
            return String(c).intern()
        }
    }

}
