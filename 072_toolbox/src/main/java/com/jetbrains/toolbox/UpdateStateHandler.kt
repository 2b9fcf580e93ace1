/*
 * Builds a callback that takes a ProgressSnapshot, records a snapshot built from the router and
 * that progress under a decoded key, and then sets the service controller's flags to true. The key
 * is slot 1 of a two-slot table decoded once when the class is initialized. The first chunk is 2
 * chars long, and each later length comes from the char just before that chunk. One-character
 * chunks get an extra XOR with 41, and each char is XORed with 125 combined with a mask chosen by
 * its index modulo 7.
 */
package com.jetbrains.toolbox

private class UpdateStateHandler(commandRouter: CommandRouter) : (ProgressSnapshot) -> Unit {
    private val commandRouter = commandRouter

    override fun invoke(progressSnapshot: ProgressSnapshot) {
        addResultStatic(this.commandRouter, strings[1], buildSnapshotStatic(this.commandRouter, progressSnapshot))
        // setFlags runs only after addResultStatic returns. If building or recording the snapshot
        // throws, the flags are left unchanged.
        getServiceController(this.commandRouter).setFlags(true)
    }

    private companion object {
        // Packed chunks; every chunk after the first is preceded by its length as a char
        @Suppress("UNCHECKED_CAST")
        val strings = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 2
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(125, prepareKey(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            result as Array<String>
        }
        private fun prepareKey(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(41)
                    .toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, value: CharArray): String {
            for (index in 0 until value.size) {
                value[index] =value[index].code.xor(key xor when (index.rem(7)) {
                            // At index 6 the else branch applies, so the char is XORed with 125
                            // xor 41, which is 84. The 41 is the same value prepareKey uses for
                            // one-character chunks.
                            0 -> 85
                            1 -> 20
                            2 -> 53
                            3 -> 112
                            4 -> 76
                            5 -> 91
                            else -> 41
                        }.toInt())

                        .toChar()
            }
            return String(value)
                .intern()
        }
    }
}
