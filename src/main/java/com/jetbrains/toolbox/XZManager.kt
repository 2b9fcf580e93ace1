/*
 * Decompresses an XZ-format byte array fully into memory and routes any failure to errorResult
 * with a message built from a string table. The companion object fills that table once by cutting
 * source text into length-prefixed chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import kotlin.io.use
import org.tukaani.xz.XZInputStream

class XZManager {
    fun unpack(bytes: ByteArray): ByteArray {
        // Catching Throwable sends decoder errors and JVM errors alike to errorResult.
        try {
            return extractXZ(bytes)
        } catch (e: Throwable) {
            errorResult(strings[2] + strings[1] + e.message, e)
        }
    }

    private fun extractXZ(data: ByteArray): ByteArray {
        // Nested use closes the XZ stream, then the byte stream, even if readAllBytes throws.
        return ByteArrayInputStream(data).use { bais -> XZInputStream(bais).use { xzStream -> xzStream.readAllBytes() } }
    }

    companion object {

        // Decodes the string table of this class from its encoded blocks.
        private val strings = run {
            // A one-character chunk has its char XORed with 'e' before the main decode.
            fun toKeyChars(s: String) =
                s.toCharArray().apply { if (size < 2) this[0] = (this[0].code xor 'e'.code).toChar() }

            fun decodeString(i: Int, cs: CharArray): String {
                for (j in cs.indices) {
                    val c = cs[j]
                    val i2 = when (j % 7) {
                        0 -> 'i'
                        1 -> '-'
                        2 -> '4'
                        3 -> '\u0005'
                        4 -> 'H'
                        5 -> '\u0003'
                        else -> 'e'
                    }
                    // Each char is XORed with k combined with a key char that repeats every seven
                    // positions.
                    cs[j] = (c.code xor (i xor i2.code)).toChar()
                }
                return String(cs).intern()
            }

            val cs = Array(4) { "" }
            var index = 0
            var s = ""
            var length = s.length
            var j = 50
            var i = -1
            outer@ while (true) {
                var k = 93
                i++
                var chunk = s.substring(i, i + j)
                var secondPart = false
                while (true) {
                    val s2 = decodeString(k, toKeyChars(chunk))
                    cs[index++] = s2
                    i += j
                    if (secondPart) {
                        if (i >= length) {
                            break@outer
                        }
                        // The code of the char after a chunk sets the next chunk's length.
                        j = s[i].code
                    } else {
                        if (i < length) {
                            j = s[i].code
                            continue@outer
                        }
                        // Once the first source runs out, decoding moves to a second source with a
                        // first chunk length of 20.
                        s = ""
                        length = s.length
                        j = 20
                        i = -1
                        secondPart = true
                    }
                    k = 93
                    i++
                    chunk = s.substring(i, i + j)
                }
            }
            cs
        }
    }
}
