/*
 * Picks a charset for the current system. On Windows it reads the ANSI code page through Win32Nls
 * and returns UTF-8 for code page 65001. For any other code page it tries each name made from a
 * table prefix plus the code page number, and returns the first name Charset.forName accepts.
 * Other platforms, and Windows when no name resolves, get Charset.defaultCharset(). The prefixes
 * and message parts come from a string table that unpack fills once, when the object is
 * initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls

import java.nio.charset.Charset

import org.tinylog.a.W9

private object CharsetProvider : () -> Charset {
    // String table, kept encoded in the class
    private val strings: Array<String> = Array(7) { "" }.also { table ->
        val next = unpack(table, 0, "", 8, 55)
        // The second call starts at the index the first call returned, so the two packed strings
        // fill consecutive slots of the seven-entry table.
        unpack(table, next, "", 10, 3)
    }

    override fun invoke(): Charset {
        if (AppState.currentPlatform.isWindows()) {
            val codePage = Win32Nls.INSTANCE.GetACP()
            // 65001 is the UTF-8 code page
            if (codePage == 65001u) return Charsets.UTF_8
            // Prefixes are tried in this order and the first name that resolves wins; entries 1
            // and 3 are used only to build the message.
            val prefixes = arrayOf(strings[0], strings[5], strings[2], strings[4], strings[6])
            for (prefix in prefixes) {
                try {
                    val charset = Charset.forName("$prefix$codePage")
                    W9.i.b("${strings[3]}$charset${strings[1]}$codePage")
                    return charset
                } catch (e: Throwable) {
                    // no charset under this name: try the next prefix
                }
            }
        }
        return Charset.defaultCharset()
    }

    /** Fills [table] from [packed]; every chunk after the first is preceded by its length. */
    private fun unpack(table: Array<String>, start: Int, packed: String, firstLength: Int, key: Int): Int {
        var index = start
        var length = firstLength
        var position = 0
        while (true) {
            table[index++] = decrypt(key, unmask(packed.substring(position, position + length)))
            position += length
            if (position >= packed.length) break
            length = packed[position].code
            position++
        }
        return index
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x40).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 75
                1 -> 69
                2 -> 123
                3 -> 115
                4 -> 6
                5 -> 30
                else -> 64
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
