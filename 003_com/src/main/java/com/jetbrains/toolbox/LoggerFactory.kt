/*
 * Chooses a Notifier implementation from the current platform, falling back to ConsoleLogSink when
 * no platform check matches. It also exposes a name taken from the first chunk of a packed string,
 * decoded once when the object initialises.
 */
package com.jetbrains.toolbox

object LoggerFactory {
    val name: String = run {
        val strings = ArrayList<String>(2)
        val data = ""
        var position = 0
        var chunkLength = 17
        // Each chunk after the first is prefixed by a char holding its length
        while (true) {
            strings.add(data.substring(position, position + chunkLength).decodeToString())
            position += chunkLength
            if (position >= data.length) break
            chunkLength = data[position].code
            position++
        }

        // Every chunk is decoded, but only the first becomes the name.
        strings[0]
    }

    /**
     * The checks run in order and the first true one wins; the installer reaches only the Windows
     * adapter.
     */
    fun createLogger(installer: Installer2): Notifier = when {
        PlatformInfo2.isLinux() -> DBusNotifier()
        PlatformInfo2.isWindows() -> LoggerAdapter(installer)
        PlatformInfo2.isMac() -> NotificationSender()
        else -> ConsoleLogSink()
    }

    /**
     * The per-char key is 18 xor a value cycling by index mod 7; index 3 gets 18 xor 111 = 125. A
     * one-character chunk is XORed with 91 first.
     */
    private fun String.decodeToString(): String = this
        .toCharArray()
        .also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 91).toChar()
            }
        }
        .also { chars ->
            val xorKey = 18
            for (i in chars.indices) {
                val charKey = when (i % 7) {
                    0 -> 20
                    1 -> 50
                    2 -> 67
                    3 -> 111
                    4 -> 54
                    5 -> 94
                    else -> 91
                }
                chars[i] = (chars[i].code xor (xorKey xor charKey)).toChar()
            }
        }
        .run { String(this) }
        .run { (this as java.lang.String).intern() }
}
