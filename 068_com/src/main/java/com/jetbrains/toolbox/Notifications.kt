/*
 * Defines the notification contract (info and error messages, an updates count and progress) and
 * picks the implementation for the running OS. The companion builds a small string table once,
 * when the class loads, and `defaultTitle` reads its first entry for the implementations. `create`
 * checks Linux, then Windows, then Mac, and the first match wins; any other OS gets
 * `LoggingNotifications`.
 */
package com.jetbrains.toolbox

interface Notifications {
    suspend fun showInfoMessage(message: String)

    suspend fun showErrorMessage(message: String)

    fun setUpdatesCount(count: Long)

    fun setProgress(progress: ProgressData)

    companion object {
        private val strings: Array<String> = decodeStrings()

        val defaultTitle: String
            get() = strings[0]

        // Only the Windows implementation receives `uiGlobalState`; the other platforms ignore it.
        fun create(uiGlobalState: UIGlobalState): Notifications {
            if (OS.isLinux()) {
                return NotificationsLinux()
            }
            if (OS.isWindows()) {
                return NotificationsWindows(uiGlobalState)
            }
            if (OS.isMac()) {
                return NotificationsMac()
            }
            return LoggingNotifications()
        }

        // The first entry's length is given here, every later one is prefixed by a length char
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // There are two slots, and each decoded segment takes the next one, so a third segment
            // would throw `ArrayIndexOutOfBoundsException`.
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val data = ""
            val length = data.length
            var segmentLength = 0x11
            // Starting at -1 makes the pre-increment land on 0 for the first segment; for later
            // segments the same increment steps past the length char.
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = data.substring(offset, offset + segmentLength).toXorChars().decodeString(78)
                offset += segmentLength
                if (offset >= length) {
                    break
                }
                // Example: the first segment covers offsets 0..16 (0x11 = 17 chars), so offset
                // becomes 17, the char at 17 gives the next length, and the next read starts at
                // 18.
                segmentLength = data[offset].code
            }
            return decoded as Array<String>
        }

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            // Only single-char segments get this extra xor with 0x33, before the positional xor.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        private fun CharArray.decodeString(key: Int): String {
            var k = 0
            val sz = size
            while (k < sz) {
                // Each char is xored with `key xor k1`, where `k1` cycles with period 7 by
                // position. With key 78, position 0 uses 78 xor 4 = 74.
                val k1 = when (k % 7) {
                    0 -> 4
                    1 -> 89
                    2 -> 79
                    3 -> 38
                    4 -> 61
                    5 -> 20
                    else -> 51
                }
                this[k] = (this[k].code xor (key xor k1)).toChar()
                k++
            }
            return concatToString().intern()
        }
    }
}
