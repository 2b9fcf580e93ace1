/*
 * Picks a platform-specific Environment for log output and holds a string table that is decoded
 * once, when the object initializes. The table is built by slicing a blob into length-prefixed
 * segments and running each segment through toXorChars and decrypt; tag returns entry 0.
 */
package com.jetbrains.toolbox

object LogSinkFactory {
    // Decodes the string table from one encoded blob of length-prefixed segments
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val blob = ""
        val length = blob.length
        var segmentLength = 17
        var offset = -1

        while (true) {
            // offset starts at -1, so the first segment begins at 0. With length 17, that segment
            // spans 0..16, the next length sits at 17, and this increment moves the next segment's
            // start to 18.
            offset++
            decoded[count++] = decrypt(47, toXorChars(blob.substring(offset, offset + segmentLength)))
            offset += segmentLength
            if (offset >= length) {
                break
            }
            segmentLength = blob[offset].code
        }

        decoded as Array<String>
    }

    val tag: String
        get() = strings[0]

    fun createLogSink(eventEmitter: EventHub): Environment {
        return when {
            // Only the Windows sink receives the EventHub, and a platform that matches none of the
            // flags falls back to TinylogSink.
            CurrentPlatform.isLinux -> NotificationSender()
            CurrentPlatform.isWindows -> ForwardingNotifier(eventEmitter)
            CurrentPlatform.isMac -> MacNotifier()
            else -> TinylogSink()
        }
    }

    private fun toXorChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 13).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        var index = 0

        while (true) {
            if (chars.size <= index) {
                return String(chars).intern()
            }

            // Each char is XORed with the key combined with a constant chosen by index % 7, so
            // with key 47, index 0 uses 47 xor 125 = 82.
            val mask = key xor (
                when (index % 7) {
                    0 -> 125
                    1 -> 73
                    2 -> 27
                    3 -> 53
                    4 -> 45
                    5 -> 125
                    else -> 13
                }
            )
            chars[index] = (chars[index].code xor mask).toChar()
            ++index
        }
    }
}
