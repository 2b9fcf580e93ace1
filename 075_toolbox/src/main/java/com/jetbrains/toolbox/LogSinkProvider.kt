/*
 * Chooses a Notifier implementation for the current operating system and exposes one decoded
 * string as name.
 */
package com.jetbrains.toolbox

object LogSinkProvider {
    // Decodes the string table.
    private val decodedStrings: Array<String?> = run {
        val strings = arrayOfNulls<String>(2)
        var count = 0
        val encoded = ""
        val length = "".length
        var chunkLength = '\u0005'
        var pos = -1
        // Runs a single pass with key 108. Each chunk's length is the char just before it,
        // starting at 5, and the loop stops once pos reaches the end.
        while (true) {
            pos++
            strings[count++] = decode(108, toCharArray(encoded.substring(pos, pos + chunkLength.code)))
            pos += chunkLength.code
            if (pos >= length) {
                break
            }
            chunkLength = encoded[pos]
        }
        strings
    }

    val name: String
        get() = decodedStrings[1] as String

    fun createSink(context: AppContext2): Notifier {
        // The checks run Linux, Windows, then Mac, and only the Windows notifier receives the
        // context. Any other system falls back to TinylogSink.
        return if (Settings2.isLinux()) {
            DBusNotifier()
        } else if (Settings2.isWindows()) {
            BusNotifier(context)
        } else if (Settings2.isMac()) {
            NotificationSender()
        } else
            TinylogSink()
    }

    private fun toCharArray(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-char chunk is first xored with 0x4d before decode applies the key mask.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        val length = chars.size
        var index = 0
        while (length > index) {
            val ci = index % 7
            chars[index] = (chars[index].code xor (key xor if (ci == 0) 30
            else if (ci == 1) 14
            else if (ci == 2) 49
            else if (ci == 3) 109
            else if (ci == 4) 125
            else if (ci == 5) 52
                    else 77)).toChar()
            ++index
        }
        return String(chars).intern()
    }
}
