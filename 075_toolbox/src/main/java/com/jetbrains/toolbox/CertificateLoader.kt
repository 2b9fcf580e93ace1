/*
 * Parses one X.509 certificate from the stream it was given. The factory type name and the error
 * message come from the decoded table in the companion. The stream is closed after the read
 * whether parsing succeeds or fails, so an instance can usefully be invoked only once.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

internal class CertificateLoader(
    private val stream: InputStream
) : () -> X509Certificate {

    override fun invoke(): X509Certificate {
        // use closes the stream on both a normal return and an exception, and the certificate is
        // built before that close.
        return stream.use { stream ->
            val certificate = CertificateFactory.getInstance(decoded[0])
                .generateCertificate(stream)
                ?: throw TypeCastException(decoded[1])
            // If the factory produces a certificate that is not X509Certificate, this cast throws
            // ClassCastException.
            certificate as X509Certificate
        }
    }


    companion object {

        private val decoded = run {
            val q = ""
            val result = arrayOfNulls<String>(2)
            var count = 0
            var start = -1
            var chunk = 5
            // The packed source is read as length-prefixed pieces, the first of length 5. After
            // each piece, the character code at the current position gives the next piece's
            // length, and start++ skips that length character. Trace: start goes from -1 to 0 and
            // piece [0,5) is read; start becomes 5, and q[5] sets the next length.
            while (true) {
                start++
                result[count++] = q.substring(start, start + chunk).toXorChars().decryptChars(27, 7)
                start += chunk
                if (start >= q.length) {
                    break
                }
                chunk = q[start].toInt()
            }
            result
        }

        private fun String.toXorChars() = toCharArray().apply {
            if (size <= 1) {
                this[0] = (this[0].toInt() xor 0x42).toChar()
            }
        }

        private fun CharArray.decryptChars(
            scope: Int,
            size: Int
        ): String {
            for (i in indices) {
                this[i] = (this[i].toInt() xor ((i % size).getXor() xor scope)).toChar()
            }
            return String(this).intern()
        }

        /**
         * Only indices 0 to 5 have their own keys, because decryptChars always passes i modulo 7.
         */
        private fun Int.getXor() = when (this) {
            0 -> 90
            1 -> 35
            2 -> 121
            3 -> 30
            4 -> 106
            5 -> 67
            else -> 66
        }

    }

}
