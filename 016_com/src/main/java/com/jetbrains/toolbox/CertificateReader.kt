/*
 * Parses one X.509 certificate from a stream and closes the stream afterwards. The certificate
 * type name passed to the factory comes from a string table that the companion builds once at
 * class initialization.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

internal class CertificateReader(private val stream: InputStream) : () -> X509Certificate {

    companion object {

        /**
         * The packed text is split into chunks, each with its own length. The first length is the
         * starting value of chunk. Each later length is the code of the character right after the
         * previous chunk, which the pre-increment of pos then skips.
         */
        private val paramNames: Array<String> = run {
            val table = Array(2) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            var chunk = 'G'.code
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(62, prepare(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = packed[pos].code
            }
            table
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character chunk gets this extra XOR with 0x6f before decode applies its
            // positional masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        // Undoes the per-position XOR masking applied to embedded strings.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, and the caller's key is XORed into it.
                val mask = when (i % 7) {
                    0 -> 95
                    1 -> 97
                    2 -> 47
                    3 -> 54
                    4 -> 47
                    5 -> 58
                    else -> 111
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    /**
     * use closes the stream whether generateCertificate returns or throws.
     */
    override fun invoke(): X509Certificate = stream.use { s: InputStream ->
        val f: CertificateFactory = CertificateFactory.getInstance(paramNames[1])
        val caCert: X509Certificate = f.generateCertificate(s) as X509Certificate
        return@use caCert
    }
}
