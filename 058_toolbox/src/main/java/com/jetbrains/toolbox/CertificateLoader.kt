/*
 * Produces one X.509 certificate per call by parsing the wrapped stream with a CertificateFactory.
 * The factory's type name is an entry from a two-entry string table that the companion object
 * builds once.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Reads one X.509 certificate from [data] and closes the stream afterwards.
 */
internal class CertificateLoader(
    private val data: InputStream
) : () -> X509Certificate {
    /**
     * use closes the stream after the first call, whether parsing succeeded or threw.
     */
    override fun invoke(): X509Certificate = data.use {
        // The cast assumes the factory returned an X509Certificate; any other type ends in a
        // ClassCastException.
        CertificateFactory.getInstance(strings[1]).generateCertificate(it) as X509Certificate
    }

    private companion object {
        private val strings: Array<String> = decode("")

        // Decodes the scrambled string table.
        private fun decode(blob: String): Array<String> {
            // Sized for two entries; a third chunk in the blob would overrun it.
            val result = arrayOfNulls<String>(2)
            var count = 0
            // This is the first chunk's length. Each later length is read from the character just
            // before its chunk: with 71, the first string spans blob[0..70], blob[71] gives the
            // next length, and that string starts at 72.
            var chunk = 71
            var start = -1
            while (true) {
                start++
                val chars = blob.substring(start, start + chunk).toCharArray()
                // One-character chunks get an extra XOR before the shared per-position pass.
                if (chars.size < 2) chars[0] = (chars[0].code xor 0x2f).toChar()
                for (index in chars.indices) {
                    val key = when (index % 7) {
                        0 -> 61
                        1 -> 102
                        2 -> 1
                        3 -> 88
                        4 -> 33
                        5 -> 51
                        else -> 47
                    }
                    // The per-position key cycles over seven values and is XOR-ed with 77 before
                    // being applied.
                    chars[index] = (chars[index].code xor (77 xor key)).toChar()
                }
                result[count++] = String(chars).intern()
                start += chunk
                if (start >= blob.length) break
                // The loop ends once the cursor passes the blob end.
                chunk = blob[start].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
