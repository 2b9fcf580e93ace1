/*
 * Reads one X.509 certificate from the stream given at construction. The certificate type name
 * comes from a small string table, which the companion object decodes once when the class is
 * initialized.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class CertificateLoader(private val stream: InputStream) : () -> X509Certificate {
    override fun invoke(): X509Certificate = loadCertificate()

    /**
     * The use block closes the stream whether parsing succeeds or throws, so an instance serves a
     * single load. The cast throws ClassCastException if the factory yields a certificate that is
     * not X.509.
     */
    fun loadCertificate(): X509Certificate = stream.use { inStream ->
        val generateCertificate = CertificateFactory.getInstance(strings[1]).generateCertificate(inStream)
        generateCertificate as X509Certificate
    }

    companion object {
        // Decoded string table, built when the class is initialized
        private val strings: Array<String> = run {
            val encoded = ""
            val table = Array(2) { "" }
            var index = 0
            var chunkLength = 71
            var offset = -1
            // Each pass skips the one-char length prefix and decodes the chunk after it into the
            // next table slot. It then reads the next chunk's length from the char code at the new
            // offset.
            while (true) {
                offset++
                table[index++] = decode(16, mask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) break
                chunkLength = encoded[offset].code
            }
            table
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 61
                    1 -> 41
                    2 -> 125
                    3 -> 104
                    4 -> 99
                    5 -> 98
                    else -> 123
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
