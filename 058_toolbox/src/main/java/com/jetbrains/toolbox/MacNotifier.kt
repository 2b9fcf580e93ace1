/*
 * Posts each info and debug message as a system notification through the Foundation interop
 * helper. Every class and selector name it uses comes from a string table that the companion
 * builds once, when the class is first initialised. Size reports and update events are ignored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation

class MacNotifier : Logger {
    /**
     * Creates an object from the class named by strings[9] and sets two text values on it: one
     * fixed entry from the table, and one built from the message. It then passes the object to an
     * instance obtained from class strings[10] using selector strings[12], and finally sends
     * strings[4] to it.
     */
    private fun postNotification(message: String) {
        val notification =
            Foundation.invoke(Foundation.getClass(strings[9]), strings[1])
        Foundation.invoke(notification, strings[7], Foundation.nsString(strings[11]))
        Foundation.invoke(notification, strings[3], Foundation.nsString(message.replace("", strings[6])))
        val center =
            Foundation.invoke(Foundation.getClass(strings[10]), strings[5])
        Foundation.invoke(center, strings[12], notification)
        Foundation.invoke(notification, strings[4])
    }

    override fun logInfo(message: String) {
        postNotification(message)
    }

    override fun logDebug(message: String) {
        postNotification(message)
    }

    override fun reportSize(size: Long) {}

    override fun handleEvent(event: UpdateResultListener) {}

    companion object {
        private lateinit var strings: Array<String>

        init {
            // The table has 13 slots, filled strictly in order, and it is assigned to strings only
            // after the second block has been read to its end.
            val decoded = arrayOfNulls<String>(13)
            var index = 0
            var packed = ""
            var packedLength = "".length
            var chunkLength = 8
            var offset = -1
            // Two packed blocks of length-prefixed chunks, each block decoded with its own key
            outer@ while (true) {
                // Each chunk starts one character past offset, and the character found at offset
                // after a chunk gives the next chunk's length, so a block is a run of
                // length-prefixed chunks.
                var key = 29
                offset++
                var chunk = packed.substring(offset, offset + chunkLength)
                var lastBlock = false
                while (true) {
                    decoded[index++] = decodeString(key, toXorChars(chunk))
                    offset += chunkLength
                    if (offset < packedLength) {
                        chunkLength = packed[offset].toInt()
                        if (!lastBlock) {
                            continue@outer
                        }
                    } else if (lastBlock) {
                        @Suppress("UNCHECKED_CAST")
                        strings = decoded as Array<String>
                        break@outer
                    } else {
                        // The first block is used up, so the loop switches to the second block
                        // with its own starting length and, below, key 127.
                        packed = ""
                        packedLength = "".length
                        chunkLength = '\u0011'.toInt()
                        offset = -1
                    }
                    key = 127
                    offset++
                    chunk = packed.substring(offset, offset + chunkLength)
                    lastBlock = true
                }
            }
        }

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character chunk gets an extra xor with 0x3f, and longer chunks reach
            // decodeString unchanged.
            if (chars.size < 2) {
                val c = chars[0]
                chars[0] = (c.toInt() xor 0x3f).toChar()
            }

            return chars
        }

        // XORs each char with the block key combined with a position-dependent value
        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            // The mask repeats every 7 positions; for example, with key 29 both position 0 and
            // position 7 use 29 xor 119 = 106.
            for (i in chars.indices) {
                val c = chars[i]

                chars[i] =
                    (c.toInt() xor when (i % 7) {
                        0 -> key xor 119
                        1 -> key xor 68
                        2 -> key xor 80
                        3 -> key xor 20
                        4 -> key xor 48
                        5 -> key xor 54
                        else -> key xor 63
                    }).toChar()
            }

            // intern returns the pooled canonical instance, so equal decoded entries share one
            // object.
            return String(chars).intern()
        }
    }
}
