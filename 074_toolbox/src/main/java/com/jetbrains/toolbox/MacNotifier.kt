/*
 * Shows a native macOS notification by sending Objective-C messages through the Foundation interop
 * helper. showNotification creates an instance from one class and sets an extra property only on
 * systems older than a fixed version. It then sets the message text, hands the notification to an
 * object obtained from a second class, and sends one last message to it. Count and progress
 * reports are ignored on this platform.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation
import com.jetbrains.toolbox.model.Version

internal class MacNotifier : Notifier {

    override suspend fun showMessage(message: String) = showNotification(message)

    /**
     * Alerts and plain messages take the same path here, so they look the same.
     */
    override suspend fun showAlert(message: String) = showNotification(message)

    override fun reportCount(count: Long) {
    }

    override fun reportProgress(progress: ProgressInfo) {
    }


    private fun showNotification(text: String) {
        val notification = Foundation.invoke(
            Foundation.getClass(strings[5]),
            strings[6]
        )
        // A negative compareTo means the running system is older than the version parsed from the
        // table; newer systems skip this call.
        if (AppEnvironment.instance.osVersion.compareTo(Version(strings[0])) < 0) {
            Foundation.invoke(
                notification,
                strings[10],
                Foundation.nsString(
                    strings[2]
                )
            )
        }
        Foundation.invoke(
            notification,
            strings[7],
            Foundation.nsString(
                text.replace(
                    "",
                    strings[1]
                )
            )
        )
        // The inner call gets an object from the second class, and the notification is passed to
        // it only after its text has been set.
        Foundation.invoke(
            Foundation.invoke(
                Foundation.getClass(strings[3]),
                strings[8]
            ),
            strings[11],
            notification
        )
        // This message is sent after delivery, and the notification is not used again afterwards.
        Foundation.invoke(notification, strings[9])
    }

    companion object {
        private val strings = decodeStrings()

        // Encrypted string table in two segments: chunks after the first are prefixed by their length
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(12)
            var index = 0
            // Two segments fill one 12-slot array, each with its own first chunk length and key.
            // Each later chunk takes its length from the character just before it.
            for ((encoded, firstLength, key) in listOf(Triple("", 5, 87), Triple("", 9, 70))) {
                var chunkLength = firstLength
                var offset = 0
                while (true) {
                    result[index++] = decrypt(key, unmask(encoded.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= encoded.length) break
                    chunkLength = encoded[offset].code
                    offset++
                }
            }
            return result as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks have their first character changed; longer chunks pass
            // through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 12
                    1 -> 105
                    2 -> 47
                    3 -> 103
                    4 -> 72
                    5 -> 19
                    else -> 81
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
