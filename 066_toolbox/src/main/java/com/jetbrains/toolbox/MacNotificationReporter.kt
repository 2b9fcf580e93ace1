/*
 * Turns message and line reports into macOS notifications by calling into the Objective-C runtime
 * through Foundation, and drops count and progress reports. Both text callbacks go to
 * postNotification. It creates a notification object, may set one extra property, and sets the
 * text. It then gets an object from a second class to deliver the notification, and finally sends
 * one more selector to the notification. Every class and selector name comes from the companion's
 * string table, which is decoded once when the companion is first used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Version
import com.jetbrains.toolbox.interop.Foundation
import com.jetbrains.toolbox.interop.ID

class MacNotificationReporter : DialogPresenter {
    override fun reportCount(count: Long) {
    }

    override fun reportProgress(progress: ItemNode) {
    }

    override suspend fun reportMessage(message: String) {
        postNotification(message)
    }

    override suspend fun reportLine(message: String) {
        postNotification(message)
    }

    private fun postNotification(text: String) {
        val nc = Foundation.invoke(Foundation.getClass(strings[5]), strings[11]);
        // The extra property is set only when OsType.userHomeDir compares below the Version built
        // from strings[1].
        if (OsType.userHomeDir < Version(strings[1])) {
            Foundation.invoke(nc, strings[7], Foundation.nsString(strings[8]));
        }
        Foundation.invoke(nc, strings[4], Foundation.nsString(text.replace("", strings[0])));

        // Delivery happens after the text is set, and the selector sent to the notification below
        // is sent only after delivery.
        val center: ID = Foundation.invoke(Foundation.getClass(strings[3]), strings[6]);
        Foundation.invoke(center, strings[2], nc);

        Foundation.invoke(nc, strings[9]);
    }

    private companion object {
        // Packed string table: length-prefixed segments, each XOR-decoded with the block's key.
        val strings: Array<String> = ArrayList<String>(12).also {
            // The second block's entries are appended after the first block's, so table indices
            // count on across both blocks.
            unpack("", 2, 78, it)
            unpack("", 8, 106, it)
        }.toTypedArray()

        fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var pos = 0
            var length = firstLength
            while (true) {
                // Each segment's length comes from the char just after the previous segment. With
                // firstLength 2, chars 0 and 1 form the first entry, packed[2].code gives the next
                // length, and reading resumes at 3.
                out.add(decode(key, packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return
                }
                // the next segment's length is stored in the char after the segment
                length = packed[pos].code
                pos++
            }
        }

        fun decode(key: Int, segment: String): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // One-char segments are XORed with 0x67 once more before the loop.
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 82
                    1 -> 39
                    2 -> 116
                    3 -> 122
                    4 -> 127
                    5 -> 109
                    else -> 103
                }
                // The mask repeats every seven chars and is combined with the key. For key 78 at
                // index 0 this gives 78 xor 82 = 28.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
