/*
 * Chooses a Notifier implementation for the current platform and exposes a tag string. The tag
 * comes from a two-entry table that is decoded from a single segment with key 77 when the object
 * is first used.
 */
package com.jetbrains.toolbox

object LogSinkProvider {
    fun createSink(store: AppStateStore): Notifier {
        // Platforms are tested in the order Linux, Windows, macOS, with TinylogSink as the
        // fallback when none matches; only the Windows notifier receives the store.
        return if (PlatformInfo.isLinux) DBusNotifier() else if (PlatformInfo.isWindows) DelegatingNotifier(
            store
        ) else if (PlatformInfo.isMac) MacNotifier() else TinylogSink()
    }

    val tag: String
        get() {
            // Returns the second entry of the decoded table.
            return strings[1]
        }

    private val strings: Array<String> = Array(2) { "" }.also { table ->
        unpack(table, 0, "", '\u0005', 77)
    }

    // Fills the table from a length-prefixed packed string and returns the next free index.
    private fun unpack(table: Array<String>, start: Int, packed: String, firstLength: Char, key: Int): Int {
        var index = start
        var length = firstLength.code
        var offset = -1
        while (true) {
            offset++
            table[index++] = decode(key, mask(packed.substring(offset, offset + length)))
            offset += length
            if (offset >= packed.length) {
                return index
            }
            length = packed[offset].code
        }
    }

    private fun mask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Single-char pieces get an extra xor with 0x3c.
            chars[0] = (chars[0].code xor 0x3c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val salt = when (position % 7) {
                0 -> 101
                1 -> 1
                2 -> 9
                3 -> 11
                4 -> 105
                5 -> 6
                else -> 60
            }
            // For key 77 at position 1 the salt is 1, giving a mask of 76.
            chars[position] = (chars[position].code xor (key xor salt)).toChar()
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
