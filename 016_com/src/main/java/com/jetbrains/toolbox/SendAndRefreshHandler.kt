/*
 * Sends one text message over the controller's state bus, with group and id read from this class's
 * decoded table, and does nothing else. It matches SendAndCloseHandler except that no performance
 * stop event follows. invoke and handle do the same, and the Unit argument is ignored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.TrayBootstrap

internal class SendAndRefreshHandler(private val controller: ToolboxController) : (Unit) -> Unit {
    override fun invoke(args: Unit) {
        handle(args)
    }

    fun handle(args: Unit) {
        controller.stateBus.send(TrayBootstrap.buildTextMessage(messageGroup, messageId, ""))
    }

    companion object {
        private val strings = decodeStrings()

        // The encoded data holds chunks; each chunk after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            // Slots 1 and 2 hold the id and the group here, the reverse of SendAndCloseHandler,
            // because each class indexes only its own table.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var sep = '\u0002'
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(67, toChars(data.substring(pos, pos + sep.code)))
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
                chars[0] = (chars[0].code xor 0x4e).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, data: CharArray): String {
            // With key 67, index 7 reuses the table entry 101 that index 0 uses, since 7 % 7 = 0.
            for (i in data.indices) {
                data[i] = (data[i].code xor key xor when (i % 7) {
                    0 -> 101
                    1 -> 9
                    2 -> 46
                    3 -> 19
                    4 -> 20
                    5 -> 2
                    else -> 78
                }).toChar()
            }
            return String(data).intern()
        }

        private fun str(n: Int): String = strings[n]

        private val messageId get() = str(1)
        private val messageGroup get() = str(2)
    }
}
