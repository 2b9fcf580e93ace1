/*
 * Shows messages and errors as native macOS notifications by calling into Foundation, while count
 * and progress reports are ignored. showCocoaNotification runs a fixed sequence: it creates a
 * notification object, sets one more property on older systems, sets the text, hands the object to
 * a second object obtained from another class, and then makes a final call on the notification.
 * Every class and selector name comes from a string table that the companion builds once at
 * initialisation.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Version
import com.jetbrains.toolbox.interop.Foundation

class MacNotifier : Notifier {
    override suspend fun sendMessage(message: String) {
        showCocoaNotification(message)
    }

    override suspend fun sendError(message: String) {
        showCocoaNotification(message)
    }

    override fun reportCount(count: Long) {
    }

    override fun reportProgress(progress: ConnectionState) {
    }

    private fun showCocoaNotification(text: String) {
        val notification = Foundation.invoke(
            Foundation.getClass(strings[0]),
            strings[10]
        )

        // The extra property is set only when Capabilities.getPathInfo() reports a version below
        // the one in strings[4].
        if (Capabilities.getPathInfo() < Version(strings[4])) {
            Foundation.invoke(
                notification,
                strings[9],
                Foundation.nsString(strings[7])
            )
        }

        Foundation.invoke(
            notification,
            strings[8],
            Foundation.nsString(
                text.replace("", strings[3])
            )
        )

        // Handing over happens after the text is set, so the notification already carries its body
        // at that point.
        Foundation.invoke(
            Foundation.invoke(Foundation.getClass(strings[1]), strings[6]),
            strings[11],
            notification
        )

        // This last call on the notification comes after it has been handed over.
        Foundation.invoke(notification, strings[5])
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Unpacks the encoded string table used by this class.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(12)
            var index = 0
            // Two blocks, with keys 27 and 1, fill one 12-entry table in order.
            for ((data, firstLength, key) in listOf(Triple("", '\u0012', 27), Triple("", '\u0003', 1))) {
                var length = firstLength.code
                var pos = -1
                while (true) {
                    pos++
                    result[index++] = decode(key, unmask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) {
                        break
                    }
                    length = data[pos].code
                }
            }
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 94
                    1 -> 97
                    2 -> 25
                    3 -> 66
                    4 -> 64
                    5 -> 120
                    else -> 4
                }
                // Key 27 at position 0 uses mask 94, so each such char is XORed with 27 xor 94 =
                // 69.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
