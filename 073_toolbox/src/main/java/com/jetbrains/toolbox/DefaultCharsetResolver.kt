/*
 * Picks the Charset the process uses for text. On Windows it reads the active ANSI code page with
 * GetACP and returns UTF-8 for code page 65001. For other code pages it joins several name
 * prefixes with the code page number until Charset.forName accepts one, and it logs the choice. On
 * other systems, or when no name is accepted, it returns the JVM default charset. The prefixes and
 * log text come from a nine-entry table that the companion fills in two passes at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import org.tinylog.b.VX

internal final class DefaultCharsetResolver : Function0<Charset> {
    override fun invoke(): Charset {
        val homeFolder = Environment.getName()
        if (OperatingSystem.Companion.isWindows()) {
            val codePage = Win32Nls.INSTANCE.GetACP()
            // Code page 65001 is UTF-8, so no name lookup is needed.
            if (codePage == 65001) {
                return Charsets.UTF_8
            }
            // Tries each charset name prefix combined with the active code page.
            for (name in arrayOf(strings[0], strings[5], strings[3], strings[1], strings[2])) {
                try {
                    // For code page 1252 and prefix p, the name tried is p followed by "1252".
                    // forName throws for unknown or unsupported names, and the catch then moves on
                    // to the next prefix.
                    val charset = Charset.forName(name + codePage)
                    // The log line puts table entries 6 and 7 around the chosen charset and the
                    // code page.
                    VX.j.b(strings[6] + charset + strings[7] + codePage)
                    return charset
                } catch (th: Throwable) {
                    // A null getName() result ends the search after the first failed name, and the
                    // default charset is used.
                    if (homeFolder == null) {
                        break
                    }
                }
            }
        }
        // Reached on non-Windows systems and when every attempted name failed.
        return Charset.defaultCharset()
    }

    companion object {
        // Decoded at class load from packed, masked character data.
        private val strings: Array<String> = Array(9) { "" }.also {
            // The second pass starts at the index returned by the first and uses its own seed. The
            // two passes together must write exactly nine strings to stay inside the array.
            val next = unpack("", 8, 52, it, 0)
            unpack("", 9, 51, it, next)
        }

        @JvmField
        val instance = DefaultCharsetResolver()

        /**
         * Chunk lengths come from the character before each chunk. The return value is the next
         * free index, so the caller can chain a second pass.
         */
        private fun unpack(packed: String, firstLength: Int, seed: Int, target: Array<String>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var position = -1
            while (true) {
                position++
                target[index++] = decode(seed, mask(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= packed.length) {
                    return index
                }
                chunkLength = packed[position].code
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // The extra XOR with 0x2b applies only to one-character chunks.
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The key depends on the position modulo 7 and is XORed with the seed. For
                // example, character 0 uses 52 xor 64 = 116 in the first pass and 51 xor 64 = 115
                // in the second.
                val key = when (i % 7) {
                    0 -> 64
                    1 -> 55
                    2 -> 121
                    3 -> 71
                    4 -> 65
                    5 -> 58
                    else -> 43
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
