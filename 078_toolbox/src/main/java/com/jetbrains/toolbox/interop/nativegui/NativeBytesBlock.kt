package com.jetbrains.toolbox.interop.nativegui

/**
 * Receives the next message from the channel and returns its bytes, or null.
 */
internal class NativeBytesBlock(private val pump: NativeMessagePump) {
    suspend operator fun invoke(): ByteArray? {
        val msg = pump.messageChannel.c()
        return msg?.data
    }

    companion object {
        private val strings: Array<String> = Array(2) { "" }.also { table ->
            decodeStrings(table, 0, "", 10, 100)
        }

        // Splits the blob into length-prefixed chunks and decodes each into the table
        private fun decodeStrings(table: Array<String>, start: Int, blob: String, firstLength: Int, seed: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                table[count++] = decode(seed, flip(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    return count
                }
                length = blob[index].toInt()
            }
        }

        private fun flip(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x51).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key chosen by its position
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 122
                    1 -> 93
                    2 -> 107
                    3 -> 69
                    4 -> 80
                    5 -> 65
                    else -> 81
                }
                chars[index] = (chars[index].toInt() xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
