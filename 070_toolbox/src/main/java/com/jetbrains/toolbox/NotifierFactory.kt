/*
 * Chooses the Notifier implementation for the current operating system and supplies the tag that
 * notifications use as their title. A two-entry string table is decoded once when the object is
 * initialized, in the same way as the DBusNotifier table but as a single part with a fixed key of
 * 95.
 */
package com.jetbrains.toolbox

object NotifierFactory {
    private val strings: Array<String>

    init {
        // The string table is stored as a run of length-prefixed chunks
        val decoded = arrayOfNulls<String>(2)
        var index = 0
        val encoded = ""
        val length = "".length
        var chunkLength = 17
        var offset = -1
        while (true) {
            offset++
            decoded[index++] = decode(95, toChars(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            // A single part, so the walk ends as soon as the offset passes the end of the encoded
            // text.
            if (offset >= length) {
                break
            }
            chunkLength = encoded[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    fun getTag(): String {
        // DBusNotifier passes this entry as both the application name and the summary of each
        // notification.
        return strings[0]
    }

    fun create(uiApi: ApiClient): Notifier {
        // Checks run Linux, then Windows, then macOS; any other system gets LoggingListener, and
        // only the Windows choice receives uiApi.
        return if (PlatformInfo.isLinuxOs) {
            DBusNotifier()
        } else if (PlatformInfo.isWindowsOs) {
            ProgressReporter(uiApi)
        } else if (PlatformInfo.isMacOs) {
            MacNotificationSender()
        } else {
            LoggingListener()
        }
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        var i = 0
        val length = chars.size
        while (length > i) {
            chars[i] = ((chars[i].code xor (key xor when (i % 7) {
                0 -> 91
                1 -> 70
                2 -> 117
                3 -> 47
                4 -> 92
                5 -> 34
                else -> 90
            })).toChar())
            i++
        }
        return String(chars).intern()
    }
}
