/*
 * Holds one package record, including nested children, as an immutable data class whose toString
 * joins each field with a label from a table built once in the companion object. Two
 * length-prefixed sources fill that table; each chunk goes through toCharBuffer and then the XOR
 * decoder, and the result is interned. toString reads labels by fixed, non-sequential indices, so
 * the fill order decides which label precedes which field.
 */
package com.jetbrains.toolbox

data class PackageInfo(
    val name: String,
    val version: String,
    val checksum: String,
    val size: Long,
    val lastModified: Long,
    val createdAt: Long,
    val status: DownloadStatus,
    val enabled: Boolean,
    val managed: Boolean,
    val description: String,
    val children: List<PackageInfo>
) {
    companion object {
        // Decodes two tables of length-prefixed, XOR-encoded chunks, each with its own seed.
        private val paramNames: Array<String?> = run {
            val names = arrayOfNulls<String>(17)
            var count = 0
            var source = ""
            var chunkLength = 22
            var position = 0
            while (true) {
                // After the first chunk, each chunk takes its length from the char code just
                // before it; the first length is fixed at 22 here and at 8 for the second table.
                names[count++] = decodeString(57, source.substring(position, position + chunkLength).toCharBuffer())
                position += chunkLength
                if (position >= source.length) break
                chunkLength = source[position].code
                position++
            }
            source = ""
            chunkLength = 8
            position = 0
            while (true) {
                names[count++] = decodeString(39, source.substring(position, position + chunkLength).toCharBuffer())
                position += chunkLength
                if (position >= source.length) break
                chunkLength = source[position].code
                position++
            }
            names
        }

        private fun String.toCharBuffer(): CharArray {
            val chars = toCharArray()
            // A one-character chunk is XORed with '+' here before the key cycle runs over it.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor '+'.code).toChar()
            }
            return chars
        }

        private fun decodeString(seed: Int, chars: CharArray): String {
            var index = 0
            var keySeed = seed
            var buffer = chars
            while (index < buffer.size) {
                // The key is the seed XOR a value picked by index modulo 7; XOR undoes itself, so
                // applying the same key twice restores the input.
                buffer[index] = (buffer[index].code xor (keySeed xor when (index % 7) {
                    0 -> 66
                    1 -> 57
                    2 -> 77
                    3 -> 18
                    4 -> 32
                    5 -> 106
                    else -> 43
                })).toChar()
                index += 1
            }
            return String(buffer).intern()
        }
    }

    override fun toString(): String {
        return paramNames[0] + name + paramNames[1] + version + paramNames[3] + checksum + paramNames[10] + size + paramNames[2] + lastModified + paramNames[14] + createdAt + paramNames[8] + status + paramNames[16] + enabled + paramNames[13] + managed + paramNames[15] + description + paramNames[5] + children + ""
    }
}
