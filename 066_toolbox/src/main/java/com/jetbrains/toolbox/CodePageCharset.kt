/*
 * Picks a charset for the Windows ANSI code page, and otherwise falls back to the JVM default. On
 * Windows it asks GetACP for the code page and returns UTF-8 for 65001. For any other code page it
 * joins each candidate prefix with the code-page number until Charset.forName accepts one. Nothing
 * is cached, so each call repeats the lookup.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

val codePageCharset: () -> Charset = codePageCharset@{
    val strings = ApplicationStrings.decodedStrings

    if (OsType.isWindows) {
        val codepage = Win32Nls.INSTANCE.GetACP()
        // 65001 is the UTF-8 code page, so no name lookup is needed.
        if (codepage == 65001) {
            return@codePageCharset Charsets.UTF_8
        }
        val texts = CodePageStrings.values
        val candidateEncodings = arrayOf<String>(texts[5], texts[7], texts[6], texts[2], texts[8])

        for (encoding in candidateEncodings) {
            try {
                // For code page 932 the name is the prefix followed by 932; an unknown or
                // malformed name throws.
                val charset = Charset.forName("$encoding$codepage")
                Logger.info("${texts[4]}$charset${texts[1]}$codepage")
                return@codePageCharset charset
            }
            catch (e: Throwable) {
                // While the shared strings are non-null, the loop stops at the first rejected
                // name; only when they are null are later candidates tried.
                if (strings != null) {
                    break
                }
            }
        }
    }
    // Reached off Windows, or when no candidate name was accepted.
    Charset.defaultCharset()
}

// The strings of this file are stored encoded and decoded once when first needed.
private object CodePageStrings {
    val values: Array<String> = mutableListOf<String>().also {
        decodeSegment("", 7, 6, it)
        decodeSegment("", 10, 64, it)
    }.toTypedArray()

    // Each piece is preceded by a character holding its length; the first length is given.
    private fun decodeSegment(encoded: String, firstLength: Int, key: Int, target: MutableList<String>) {
        var length = firstLength
        // Starting at -1 lets the increment skip the length character before every piece except
        // the first.
        var index = -1
        while (true) {
            index++
            target.add(decodeChars(key, prepareChars(encoded.substring(index, index + length))))
            index += length
            if (index >= encoded.length) {
                break
            }
            length = encoded[index].code
        }
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5d).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 44
                1 -> 120
                2 -> 52
                3 -> 37
                4 -> 88
                5 -> 58
                else -> 93
            }
            // Index 8 uses mask 120, so with key 6 the char is XORed with 126.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
