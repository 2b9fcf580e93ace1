/*
 * Builds a callback that takes a CertificateInfo and records its toProperties() result on the
 * router under a decoded key. The key is slot 1 of a two-slot table decoded once when the class is
 * initialized. The first chunk is 2 chars long, and each later length comes from the char just
 * before that chunk. One-character chunks get an extra XOR with 40, and each char is XORed with
 * 103 combined with a mask chosen by its index modulo 7.
 */
package com.jetbrains.toolbox

private class SettingsUpdateHandler(commandRouter: CommandRouter) : (CertificateInfo) -> Unit {
    private val commandRouter = commandRouter

    override fun invoke(certificateInfo: CertificateInfo) {
        addResultStatic(this.commandRouter, strings[1], certificateInfo.toProperties())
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
                result[count++] = decodeString(103, prepareKey(packed.substring(offset, offset + chunkLength)))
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
                // Only one-character chunks reach this branch. Such a char is XORed with 40 here
                // and then with 103 xor 49, which is 86, at index 0, so it changes by 40 xor 86,
                // which is 126 in total.
                chars[0] = chars[0].code.xor(40)
                    .toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, value: CharArray): String {
            for (index in 0 until value.size) {
                value[index] =value[index].code.xor(key xor when (index.rem(7)) {
                            0 -> 49
                            1 -> 24
                            2 -> 117
                            3 -> 39
                            4 -> 108
                            5 -> 48
                            else -> 40
                        }.toInt())
                        .toChar()
            }
            return String(value)
                .intern()
        }
    }
}
