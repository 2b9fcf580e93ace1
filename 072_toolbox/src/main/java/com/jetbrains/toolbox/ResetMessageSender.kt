/*
 * Builds a Unit-taking callback that sends one status event through the router's event source,
 * with an empty detail and a decoded type and name taken from slots 0 and 2. The three-slot table
 * is decoded once when the class is initialized, with key 71. Its chunks are length-prefixed and
 * the first one is 23 chars long. Unlike the sender that clears the session, it makes no
 * service-controller call after sending.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativeui.encodeStatus

private class ResetMessageSender(commandRouter: CommandRouter) : (Unit) -> Unit {
    private val commandRouter = commandRouter

    override fun invoke(unit: Unit) {
        val eventSource = this.commandRouter.getEventSource()
        val type = strings[0]
        val name = strings[2]
        val detail = ""
        eventSource.send(encodeStatus(type, name, detail))
    }

    private companion object {
        // Packed chunks; every chunk after the first is preceded by its length as a char
        @Suppress("UNCHECKED_CAST")
        val strings = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = packed.length
            // The first chunk spans chars 0 through 22. The char at index 23 gives the next
            // chunk's length, and that chunk starts at 24.
            var chunkLength = 23
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(71, prepareKey(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            // At most three chunks fit, since count indexes a three-slot array. Slots the loop
            // does not reach stay null behind the non-null cast.
            result as Array<String>
        }
        private fun prepareKey(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(117)
                    .toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, value: CharArray): String {
            for (index in 0 until value.size) {
                // At index 3 the char is XORed with 71 xor 31, which is 88.
                value[index] =value[index].code.xor(key xor when (index.rem(7)) {
                            0 -> 95
                            1 -> 54
                            2 -> 103
                            3 -> 31
                            4 -> 86
                            5 -> 100
                            else -> 117
                        }.toInt())

                        .toChar()
            }
            return String(value)
                .intern()
        }
    }
}
