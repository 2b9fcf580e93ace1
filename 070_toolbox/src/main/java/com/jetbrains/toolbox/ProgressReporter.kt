package com.jetbrains.toolbox

/**
 * Notifier implementation that just sends all messages, shortened if needed, to the client's messages.
 * Progress is ignored.
 */
class ProgressReporter(private val client: ApiClient): Notifier {

    override suspend fun reportErrorMessage(message: String) {
        client.messages().informError(sanitize(message))
    }

    override suspend fun reportInfoMessage(message: String) {
        client.messages().informError(sanitize(message))
    }

    override fun reportProgress(progress: NodeInfo) {
    }

    override fun reportProgressCount(count: Long) {
    }

    companion object MessageSanitizer {
        private val strings = arrayOfNulls<String>(2).also {
            "".unpack(8, 21, 10, intArrayOf(65, 77, 105, 3, 19, 29, 10), it, 0)
        }

        private val sanitizerStrings = arrayOfNulls<String>(3).also {
            "".unpack(7, 16, 127, intArrayOf(36, 49, 85, 60, 75, 101, 127), it, 0)
        }

        /**
         * Cuts a message longer than 255 characters down to its first 252 and appends a suffix.
         */
        fun sanitize(message: String) = if(message.length > 255) {
            message.substring(0, 252) + sanitizerStrings[1]
        }
            else message

        private fun String.toXORedArray(flip: Int): CharArray {
            val charArray = toCharArray()
            if (charArray.size < 2)
                charArray[0] = (charArray[0].toInt() xor flip).toChar()
            return charArray
        }

        // Undoes the position-dependent XOR mask of an obfuscated string.
        private fun decode(key: Int, chars: CharArray, masks: IntArray): String {
            for (index in chars.indices) {
                chars[index] = (chars[index].toInt() xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }

        // Splits a packed string into length-prefixed parts and decodes each into the table.
        private fun String.unpack(firstLength: Int, key: Int, flip: Int, masks: IntArray, table: Array<String?>, start: Int): Int {
            var next = start
            var partLength = firstLength
            var position = -1
            while (true) {
                position++
                table[next++] = decode(key, substring(position, position + partLength).toXORedArray(flip), masks)
                position += partLength
                if (position >= length) return next
                partLength = this[position].toInt()
            }
        }
    }
}
