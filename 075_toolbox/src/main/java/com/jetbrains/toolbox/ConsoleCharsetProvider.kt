/*
 * Chooses a charset for console text. On Windows it reads the ANSI code page and returns UTF-8 for
 * 65001. Otherwise it joins each of five table prefixes with sb.b(codepage) and returns the first
 * name that Charset.forName accepts. When not on Windows, or when no name resolves, it falls back
 * to the JVM default charset.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import kotlin.sb
import org.tinylog.a.W7

internal object ConsoleCharsetProvider : Function0<Charset> {
    override fun invoke(): Charset {
        if (PlatformInfo.isWindows()) {
            val codepage = Win32Nls.INSTANCE.GetACP()
            // 65001 is the UTF-8 code page
            if (codepage == 65001) {
                return Charsets.UTF_8
            }
            // The prefixes are tried in this order, and the first one that resolves wins, so
            // reordering them can change the charset returned.
            val prefixes = arrayOf(
                names[1],
                names[6],
                names[4],
                names[0],
                names[2]
            )
            for (prefix in prefixes) {
                try {
                    // forName throws for illegal or unsupported names; catching Throwable makes a
                    // failed prefix simply move on to the next one.
                    val charset = Charset.forName("${prefix}${sb.b(codepage)}")
                    W7.i.b("${names[5]}$charset${names[3]}${sb.b(codepage)}")
                    return charset
                } catch (ignored: Throwable) {
                }
            }
        }

        return Charset.defaultCharset()
    }

    // Encrypted string table, decoded once on first use
    private val names: Array<String> = Array(7) { "" }.also {
        // The first call fills slots from 0 and returns the next free index, so the second call
        // appends after it; together they must fill no more than the 7 slots, or the assignment
        // throws ArrayIndexOutOfBoundsException.
        val next = decodeChunks(it, 0, "", '\u0003', 48)
        decodeChunks(it, next, "", '\u000e', 42)
    }

    // Splits a length-prefixed encrypted string into its parts and decodes each into the target array
    private fun decodeChunks(target: Array<String>, start: Int, encoded: String, firstLength: Char, key: Int): Int {
        var count = start
        var index = -1
        // Chunk lengths are 1-based character codes: the first comes from firstLength, and each
        // later one is read from the character just after the previous chunk. For lengths 3 then
        // 2, the chunks are characters 0..2 and 4..5, the length character sits at 3, and the loop
        // ends at index 6.
        var length = firstLength.code
        while (true) {
            index++
            target[count++] = decrypt(key, prepare(encoded.substring(index, index + length)))
            index += length
            if (index >= encoded.length) {
                return count
            }
            length = encoded[index].code
        }
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Single-character chunks get this extra XOR before decrypt.
            chars[0] = (chars[0].code xor 0x5e).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 positions and is XORed with the key; at i = 8 with key 48
            // this is 48 xor 88 = 104. Because XOR undoes itself, applying it twice restores the
            // input.
            val mask = when (i % 7) {
                0 -> 41
                1 -> 88
                2 -> 109
                3 -> 92
                4 -> 43
                5 -> 44
                else -> 94
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
