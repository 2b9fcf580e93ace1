/*
 * Reads the next message's bytes from the native message pump. run takes the pump's message
 * channel, calls its d method, and returns the bytes when the result is a MessageBytes; a null
 * result gives null. The companion object decodes a private two-entry string table once, on first
 * load.
 */
package com.jetbrains.toolbox.interop.handlers

class ReadBytesCoroutine(private val session: NativeMessagePump) {
    companion object {
        private val strings: Array<String>

        // Decodes the string table, stored as length-prefixed parts
        init {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var partLength = '\n'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(64, prepare(data.substring(index, index + partLength)))
                index += partLength
                if (index >= length) {
                    break
                }
                partLength = data[index].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // A part shorter than two characters has its one character XORed with 0x5c first.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (k in chars.indices) {
                val mask = when (k % 7) {
                    0 -> 35
                    1 -> 98
                    2 -> 75
                    3 -> 74
                    4 -> 35
                    5 -> 41
                    else -> 92
                }
                chars[k] = (chars[k].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun run(): ByteArray? {
        val messages = session.getMessages()
        val message = messages.d()
        // The cast accepts null but throws ClassCastException for any non-null value that is not a
        // MessageBytes, so the ?. only guards against a null message.
        return (message as MessageBytes?)?.getBytes()
    }
}
