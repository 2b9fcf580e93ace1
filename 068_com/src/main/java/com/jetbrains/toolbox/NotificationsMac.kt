/*
 * Shows macOS notifications through `Foundation` Objective-C calls, and info and error messages
 * take the same path. `showNotification` creates an object from a class named in the string table.
 * It sets one extra property only on older kernels, sets the text, hands the object to a
 * notification-center object and then sends one more message to the notification. The updates
 * count and progress are accepted but ignored. Class names and selectors come from a companion
 * table decoded when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation

class NotificationsMac : Notifications {
    private fun showNotification(text: String) {
        val notification = Foundation.invoke(Foundation.getClass(strings.get(9)), strings.get(0))

        // The extra property is set only when the kernel version compares below the version parsed
        // from the table.
        if (OS.getKernelVersion()
                .compareTo(Version(strings.get(7))) < 0
        ) {
            Foundation.invoke(notification, strings.get(6), Foundation.nsString(strings.get(11)))
        }

        // The text becomes an `NSString` only after the `replace`, so the replaced form is what
        // gets set.
        Foundation.invoke(
            notification,
            strings.get(2),
            Foundation.nsString(text.replace("", strings.get(4)))
        )

        val notificationCenter =
            Foundation.invoke(Foundation.getClass(strings.get(1)), strings.get(10))
        Foundation.invoke(notificationCenter, strings.get(5), notification)

        // This last message goes to the notification after the center has received it.
        Foundation.invoke(notification, strings.get(3))
    }

    override suspend fun showInfoMessage(message: String) {
        showNotification(message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(message)
    }

    /**
     * Empty on macOS, as is `setProgress`: counts and progress have no effect here.
     */
    override fun setUpdatesCount(count: Long) {
    }

    override fun setProgress(progress: ProgressData) {
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Two tables with their own keys; the first entry's length is given here,
        // every later one is prefixed by a length char
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Twelve slots, filled from two tables in order.
            val decoded = arrayOfNulls<String>(12)
            var index = 0
            var data = ""
            var length = data.length
            var segmentLength = 0x03
            var offset = -1
            // Key 14 marks the first table. When its data runs out, the loop switches to the
            // second table with a first length of 0x1d and key 123. Exhausting that one ends the
            // loop.
            var key = 14
            while (true) {
                offset++
                decoded[index++] = data.substring(offset, offset + segmentLength).toXorChars().decodeString(key)
                offset += segmentLength
                if (offset < length) {
                    segmentLength = data[offset].code
                } else if (key == 14) {
                    data = ""
                    length = data.length
                    segmentLength = 0x1d
                    offset = -1
                    key = 123
                } else {
                    break
                }
            }
            return decoded as Array<String>
        }

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            // Only single-char segments get this extra xor with 0x5e.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun CharArray.decodeString(key: Int): String {
            var k = 0
            val sz = size
            while (k < sz) {
                // The char key is `key xor k1`. Position 0 with key 14 gives 14 xor 83 = 93.
                val k1 = when (k % 7) {
                    0 -> 83
                    1 -> 96
                    2 -> 40
                    3 -> 109
                    4 -> 125
                    5 -> 62
                    else -> 94
                }
                this[k] = (this[k].code xor (key xor k1)).toChar()
                k++
            }
            return concatToString().intern()
        }
    }
}
