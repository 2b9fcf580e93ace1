/*
 * Forwards a ChannelSettings value to selfApi.runScoped along with a string from a private table.
 * The companion fills that table once, at class initialization, by splitting the packed text into
 * segments and running each one through prepare and then decode.
 */
package com.jetbrains.toolbox

private class ScopedEventAction constructor(
    private val selfApi: SelfApi
) {
    suspend fun invoke(channelSettings: ChannelSettings) {
      // Slot 1 is the second segment, so packed must hold at least two segments.
      selfApi.runScoped(strings[1], channelSettings)
    }
    companion object {
        // Length-prefixed segments, each XOR-decoded with a rotating key.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val packed = ""
            val result = arrayOfNulls<String>(3)
            var index = 0
            var length = '/'.code
            var pos = -1
            while (true) {
                // Steps past the length character; on the first pass this moves pos from -1 to 0,
                // so the first segment starts at index 0, with the length given by '/' (47).
                pos++
                result[index++] = decode(117, prepare(packed.substring(pos, pos + length)))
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
                c[0] = (c[0].code xor 0x5e).toChar()
            }
            return c
        }

        private fun decode(key: Int, c: CharArray): String {
            var i = 0
            while (i < c.size) {
                c[i] = (c[i].code xor (key xor
                    when (i % 7) {
                        0 -> 0x24
                        1 -> 0x39
                        2 -> 0x2b
                        3 -> 0x6e
                        4 -> 0x37
                        5 -> 0x49
                        else -> 0x5e
                    })).toChar()
                i++
            }
            return String(c).intern()
        }
    }
}
