/*
 * Picks the charset for the Windows ANSI code page and returns the JVM default charset on other
 * systems. On Windows it asks GetACP for the active code page and maps 65001 straight to UTF-8.
 * Otherwise it joins the code-page number to each of several name prefixes from a decoded string
 * table and keeps the first name the JVM accepts. If no name resolves, the default charset is
 * used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import org.tinylog.kotlin.Logger
import java.nio.charset.Charset

private object ConsoleCharsetResolver : () -> Charset {

    // decodes the packed string table: each chunk is prefixed by its length
    private val strings: Array<String> = object : Any() {
        private var string = ""
        val list = arrayListOf<String>()

        // Decodes two packed tables one after the other, each with its own key and first chunk
        // length; setting last on the second pass ends the loop.
        init {
            var offset = string.length
            var key = 102
            var length = 14
            var i = -1
            var last = false
            while (true) {
                val chunk = string.substring(++i, i + length)
                list += decodeString(key, decodeChars(chunk))
                if ((length + i).also { i = it } < offset) {
                    length = string[i].code
                    continue
                }
                if (last) break
                string = ""; offset = string.length; key = 70; length = 9; i = -1; last = true
            }
        }

        private fun decodeChars(str: String): CharArray = str.toCharArray().also { chars ->
            if (1 < chars.size) return chars
            chars[0] = (chars[0].code xor 40).toChar()
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0; val size = chars.size; while (index < size) {
                val char = chars[index]
                // The seven-entry mask cycle is XORed with the key before it is applied to each
                // character.
                val mask = when (index++ % 7) {
                    0 -> 82; 1 -> 9; 2 -> 32; 3 -> 48; 4 -> 64; 5 -> 103; else -> 40
                }
                chars[index - 1] = (char.code xor (key xor mask)).toChar()
            }
            return CharArray(size) { i -> chars[i] }.concatToString().intern()
        }
    }.list.toTypedArray()

    override operator fun invoke(): Charset = acp()

    private inline fun acp(): Charset {
        if (!Capabilities.isWindows()) return Charset.defaultCharset()
        val codePage = Win32Nls.INSTANCE.GetACP()
        // 65001 is the UTF-8 code page, so it skips the name lookup.
        if (codePage == 65001) return Charsets.UTF_8
        // Prefixes are tried in this order; for code page 1252 each candidate is prefix plus
        // "1252", and the first one Charset.forName accepts is logged and returned.
        for (charsetPrefix in arrayOf(
            strings[5],
            strings[2],
            strings[4],
            strings[3],
            strings[1]
        )) {
            try {
                // An unknown or unsupported name throws here, and the catch below just moves on to
                // the next prefix.
                val charset = Charset.forName(charsetPrefix + codePage)
                Logger.info(strings[0] + charset + strings[7] + codePage)
                return charset
            } catch (e: Throwable) {
            }
        }
        return Charset.defaultCharset()
    }
}
