/*
 * Chooses the charset for console text. When the platform check on Charsets.instance reports
 * Windows, it asks Win32 for the active ANSI code page and returns UTF-8 for page 65001. For any
 * other page it builds candidate names by joining each decoded prefix with the page number, and
 * returns the first one the JVM supports, logging the choice. If no candidate resolves, or the
 * platform is not Windows, it returns the JVM default charset. The decoded table is built during
 * object initialization, so it is ready before invoke first runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal object ConsoleCharsetProvider : Lambda<Charset>(0), Function0<Charset> {

    /**
     * The two decoded batches are joined, so the first call's parts take the lowest indexes and
     * the second call's parts follow them.
     */
    private val `encodedNames` = (decodeAll(2, "", 8) + decodeAll(86, "", 5)).toTypedArray()

    override fun invoke(): Charset {
        var `impl` = Charsets.instance
        if (`impl`.isWindows) {
            val rev = Win32Nls.INSTANCE.GetACP()
            // 65001 is the Windows code page for UTF-8, so no name lookup is needed.
            if (`rev` == 65001u) {
                return kotlin.text.Charsets.UTF_8
            }

            // Candidates are tried in this order, and the first name that resolves wins; with page
            // 1252, each entry becomes its prefix followed by "1252".
            val variants = arrayOf(`encodedNames`[0], `encodedNames`[2], `encodedNames`[6], `encodedNames`[3], `encodedNames`[5])
            for (encodedName in variants) {
                try {
                    // forName throws for an unsupported or illegal name, and the empty catch then
                    // moves on to the next prefix.
                    val result = Charset.forName(encodedName + rev)
                    W7.i.b(`encodedNames`[4] + result + `encodedNames`[1] + rev)
                    return result
                } catch (e: Throwable) {

                }
            }
        }

        return Charset.defaultCharset()
    }

    // Splits the packed string into length-prefixed parts and decodes each one.
    private fun decodeAll(key: Int, packed: String, firstLength: Int): List<String> {
        val result = ArrayList<String>()
        var partLength = firstLength
        var index = -1
        while (true) {
            index++
            result.add(decodeChars(key, packed.substring(index, index + partLength).toKeyChars()))
            index += partLength
            if (index >= packed.length) {
                return result
            }
            partLength = packed[index].code
        }
    }

    private fun String.toKeyChars(): CharArray {
        val key: CharArray
        if (length < 2) {
            val ch = get(0).code xor 77
            key = charArrayOf(ch.toChar())
        } else {
            key = this.toCharArray()
        }
        return key
    }

    // XORs every char with a position-dependent key combined with the start value.
    private fun decodeChars(start: Int, buffer: CharArray): String {
        val bufferSize = buffer.size
        for (i in 0 until bufferSize) {
            buffer[i] = (buffer[i].code xor (when (i % 7) {
                1 -> 103
                2 -> 41
                3 -> 27
                4 -> 41
                5 -> 111
                6 -> 77
                else -> 117
            } xor start)).toChar()
        }
        val result = String(buffer)
        return result.intern()
    }
}
