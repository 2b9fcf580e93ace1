/*
 * Chooses a Charset: on Windows it reads the ANSI code page through Win32Nls, returns UTF-8 for
 * code page 65001, and otherwise tries table prefixes joined with the code page text. Elsewhere,
 * or when the search ends without a match, it returns the JVM default. The name table is decoded
 * once at object initialization and is only read by invoke.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import org.tinylog.a.W7

object CharsetResolver : () -> Charset {
    private val charsetNames: Array<String>

    init {
        // The table is stored in two encoded parts, each made of length-prefixed segments.
        val array = Array(7) { "" }
        var arrayIndex = 0
        var realStr = ""
        var realIndex = realStr.length
        var segmentLength = 8
        var index = -1
        var key = 44
        var secondPart = false
        while (true) {
            index++
            val substring = realStr.substring(index, index + segmentLength)
            val xorChars = toXorChars(substring)
            val value = decryptChars(key, xorChars)
            array[arrayIndex++] = value
            index += segmentLength
            // Each segment is followed by one character whose code gives the next segment's
            // length; the increment on the next pass skips that character.
            if (index < realIndex) {
                segmentLength = realStr[index].code
                continue
            }
            if (secondPart) {
                break
            }
            realStr = ""
            realIndex = realStr.length
            segmentLength = 8
            index = -1
            // The second part restarts the cursor with key 75 and keeps filling the same array
            // after the first part's entries.
            key = 75
            secondPart = true
        }
        charsetNames = array
    }

    override operator fun invoke(): Charset {
        val productDescriptor = ProductDescriptor.getCachedInts()

        if (PlatformInfo.instance.isWindows) {
            val msvcrtWindowsCharset = Win32Nls.INSTANCE.GetACP()
            if (msvcrtWindowsCharset == 65001) {
                return Charsets.UTF_8
            }

            val names = arrayOf(charsetNames[5], charsetNames[6], charsetNames[0], charsetNames[1], charsetNames[3])
            for (name in names) {
                try {
                    // A throw here or in the W7 call below lands in the catch.
                    val charset = Charset.forName(name + msvcrtWindowsCharset.b())
                    W7.i.b(charsetNames[4] + charset + charsetNames[2] + msvcrtWindowsCharset.b())

                    return charset
                } catch (ignored: Throwable) {
                    // Without a cached descriptor the first failure ends the search; otherwise the
                    // next prefix is tried.
                    if (productDescriptor == null) {
                        break
                    }
                }
            }
        }
        return Charset.defaultCharset()
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only single-character segments get this extra XOR with 0xf.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xf).toChar()
        }
        return chars
    }

    // Reverses the XOR encoding with a key combined with a 7-step mask.
    private fun decryptChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 36
                1 -> 42
                2 -> 25
                3 -> 72
                4 -> 7
                5 -> 66
                else -> 15
            }
            // Example: key 44 at position 0 gives 44 xor 36 = 8.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
