/*
 * Parses a certificate from the given stream when invoked and returns it as an X509Certificate.
 * The certificate factory's type name is the first of two strings decoded once, when the companion
 * is initialized. use closes the stream whether parsing succeeds or throws.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.jvm.internal.Lambda

internal class CertificateLoader(private val stream: InputStream) : Lambda<X509Certificate>(0), Function0<X509Certificate> {

    override fun invoke(): X509Certificate =
        stream.use {
            // The cast throws ClassCastException if the factory yields a certificate of another
            // class.
            CertificateFactory.getInstance(strings[0]).generateCertificate(it) as X509Certificate
        }
    
    companion object {
        // Splits the packed constant into its parts and decodes each of them.
        private val strings: Array<String>
        init {
            // Two slots are reserved, so a packed constant with more than two parts would throw on
            // result[count++].
            val result = Array(2) { "" }
            var count = 0
            val s = ""
            val length = "".length
            var c = '\u0005'
            var pos = -1
            // The first part has no prefix, and its length is the starting value of c; each later
            // part is preceded by one char holding its length. With c at 5, the first part spans
            // indices 0 to 4, and index 5 gives the next length.
            while (true) {
                pos++
                val decoded = decode(7, toXorChars(s.substring(pos, pos + c.code)))
                result[count++] = decoded
                pos += c.code
                if (pos >= length) break
                c = s[pos]
            }
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only arrays shorter than two chars get this extra xor on their first char; longer
            // ones pass to decode unchanged.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 90).toChar()
            }
            return cs
        }

        // Reverses the per-position xor applied to the string constants.
        private fun decode(seed: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val key = when (index % 7) {
                    0 -> 84
                    1 -> 35
                    2 -> 125
                    3 -> 69
                    4 -> 103
                    5 -> 127
                    else -> 90
                }
                cs[index] = (cs[index].code xor (seed xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
