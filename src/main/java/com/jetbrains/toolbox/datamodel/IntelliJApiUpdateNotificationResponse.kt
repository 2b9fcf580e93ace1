package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Represents the response to an IntelliJ update notification request.
 *
 * @property status The status of the response. Defaults to an entry of the encoded string table.
 * @property pid The process ID. Defaults to 0.
 */
@Serializable
data class IntelliJApiUpdateNotificationResponse(
    val status: String = decodedStrings[1],
    val pid: Long = 0
) {
    companion object {
        private val decodedStrings: Array<String> = decodeAll()

        /**
         * Decodes the string table. Each encoded block is a sequence of chunks,
         * every chunk prefixed by its length; the first block uses seed 85, the second seed 21.
         */
        private fun decodeAll(): Array<String> {
            val result = Array(9) { "" }
            var index = 0

            fun toXorChars(raw: String): CharArray {
                val chars = raw.toCharArray()
                if (chars.size < 2) {
                    val seed = chars[0].code xor 2
                    chars[0] = seed.toChar()
                }
                return chars
            }

            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val position = i % 7
                    val xorMask = seed xor when (position) {
                        0 -> 16
                        1 -> 39
                        2 -> 7
                        3 -> 18
                        4 -> 92
                        5 -> 110
                        else -> 2
                    }
                    chars[i] = (chars[i].code xor xorMask).toChar()
                }
                return String(chars).intern()
            }

            var data = ""
            var dataLength = data.length
            var separator = 6.toChar()
            var offset = -1
            var mode = 85
            var secondBlock = false
            while (true) {
                offset++
                val rawChunk = data.substring(offset, offset + separator.code)
                result[index++] = decodeString(mode, toXorChars(rawChunk))
                offset += separator.code
                if (offset < dataLength) {
                    separator = data[offset]
                    continue
                }
                if (secondBlock) {
                    return result
                }
                data = ""
                dataLength = data.length
                separator = 6.toChar()
                offset = -1
                mode = 21
                secondBlock = true
            }
        }
    }
}
