/*
 * Opens a classpath resource whose name comes from a decoded string table and wraps its stream in
 * a CertChainVerifier. When the class loader finds nothing, it throws through ThrowUtils with the
 * other table entry instead. The companion decodes the table once, on initialization, by splitting
 * length-prefixed chunks and XOR-ing each character.
 */
package com.jetbrains.toolbox

class ResourceLoader {
    /**
     * Open resource.
     *
     * @return the certChainVerifier
     */
    fun openResource(): CertChainVerifier {
        val stream = CertChainVerifier::class.java.classLoader.getResourceAsStream(strings[1])
            ?: ThrowUtils.throwAll(strings[0])
        // This method never closes the stream it passes on, and the second argument is null.
        return CertChainVerifier(stream, null)
    }

    companion object {
        // Decodes the string table; every entry after the first is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 20
            var offset = -1
            while (true) {
                offset++
                result[index++] = decrypt(97, toChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                chunkLength = encoded[offset].code
            }
            result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (n in chars.indices) {
                val mask = when (n % 7) {
                    // Masks repeat every seven characters, so at index 0 the value XORed in is 97
                    // xor 48 = 81.
                    0 -> 48
                    1 -> 13
                    2 -> 27
                    3 -> 31
                    4 -> 92
                    5 -> 117
                    else -> 126
                }
                chars[n] = (chars[n].code
                        xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
