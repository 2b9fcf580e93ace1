/*
 * Reads one X.509 certificate from the stream given at construction and closes that stream, so
 * callers can hold the read as a plain () -> X509Certificate function. The certificate type passed
 * to CertificateFactory comes from a two-slot string table that the companion object builds once,
 * when the class loads.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

internal class CertificateLoader(
    private val stream: InputStream
) : () -> X509Certificate {

    override fun invoke(): X509Certificate {
        // use closes the stream whether parsing succeeds or throws, so each loader can read its
        // stream only once; the cast throws ClassCastException if the parsed certificate is not
        // X.509.
        return stream.use {
            val certificate = CertificateFactory.getInstance(strings[1]).generateCertificate(it)
            certificate as X509Certificate
        }
    }

    companion object {
        // Decodes the string table used by this class.
        private val strings: Array<String> = run {
            val values = Array(2) { "" }
            var index = 0
            var table = "".toCharArray()
            var cursor = -1
            var key = table.size
            var quote = 71.toChar()
            // Each entry's length is the char just before it in the table, with the first length
            // preset in quote; each char is XORed with 104 and a key picked by its position mod 7,
            // and the loop stops once cursor passes the table end.
            while (true) {
                cursor++
                val encoded = table.concatToString(cursor, cursor + quote.code)
                val sourceChars = encoded.toCharArray().also { chars ->
                    if (chars.size >= 2) return@also
                    chars[0] = (chars[0].code xor 103).toChar()
                }
                for (offset in sourceChars.indices) sourceChars[offset] = (sourceChars[offset].code xor (104 xor when (offset % 7) {
                    0 -> 76
                    1 -> 104
                    2 -> 94
                    3 -> 29
                    4 -> 85
                    5 -> 8
                    else -> 103
                })).toChar()
                values[index++] = String(sourceChars).intern()
                cursor += quote.code
                if (cursor >= key) {
                    break
                }
                quote = table[cursor]
            }
            values
        }
    }
}
