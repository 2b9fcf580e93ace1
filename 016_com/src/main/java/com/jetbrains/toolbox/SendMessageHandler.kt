/*
 * Forwards caller-supplied text to the controller's state bus as a text message whose group and id
 * come from this class's decoded table. Unlike the other send handlers, the message body is the
 * handler's own String argument, handed to buildTextMessage as it was received. invoke and handle
 * behave identically.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.TrayBootstrap

internal class SendMessageHandler(private val controller: ToolboxController) : (String) -> Unit {
    override fun invoke(args: String) {
        handle(args)
    }

    fun handle(args: String) {
        controller.stateBus.send(TrayBootstrap.buildTextMessage(messageGroup, messageId, args))
    }

    companion object {
        private val strings = decodeStrings()

        // The encoded data holds chunks; each chunk after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            // The first chunk is six characters long here, so with pos starting at -1 the walk
            // takes indices 0 to 5 and reads the next length at index 6.
            var sep = '\u0006'
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(89, toChars(data.substring(pos, pos + sep.code)))
                pos += sep.code
                if (pos >= length) break
                sep = data[pos]
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Single-character chunks carry an extra mask.
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, data: CharArray): String {
            for (i in data.indices) {
                data[i] = (data[i].code xor key xor when (i % 7) {
                    0 -> 111
                    1 -> 70
                    2 -> 31
                    3 -> 6
                    4 -> 118
                    5 -> 127
                    else -> 82
                }).toChar()
            }
            return String(data).intern()
        }

        private fun str(n: Int): String = strings[n]

        /**
         * In this table the id is at slot 0 and the group at slot 1.
         */
        private val messageId get() = str(0)
        private val messageGroup get() = str(1)
    }
}
