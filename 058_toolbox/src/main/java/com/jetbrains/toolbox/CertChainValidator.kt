/*
 * Checks a signed byte blob. It opens the input with library types, gathers its certificates into
 * a store, and then handles each signer in turn: it finds the signer's certificate, verifies the
 * signature against it, and builds a PKIX path from that certificate to a single trusted root. The
 * root is read lazily from the constructor's stream. Any failed check throws to the caller. On
 * success the method returns what Vk.b reads from a stream taken from the parsed input.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import org.b.b.a.Rn
import org.b.c.Rx
import org.b.c.a.RJ
import org.b.c.a.Rv
import org.b.g.a.Tk
import org.b.i.b.Vk
import org.tinylog.a.W7

internal class CertChainValidator private constructor(trustedRootStream: InputStream) {

    companion object {
        /**
         * Built once when the class is initialized and read by fixed index for the log text, the
         * error messages and the type and algorithm names passed to CertStore and CertPathBuilder.
         */
        private val strings: Array<String?> = decodeStrings()

        // Unpacks the length-prefixed blocks into the string table.
        private fun decodeStrings(): Array<String?> {
            // Only the first chunk of a block uses the starting length. Every later chunk is
            // preceded by one character whose code is its length. When a block runs out, the
            // second block starts with its own length and key, and the table must hold every chunk
            // of both blocks.
            val result = arrayOfNulls<String>(17)
            var count = 0
            var packed = ""
            var chunkLength = 18
            var key = 7
            var pos = -1
            var secondPart = false
            while (true) {
                // Starting pos at -1 makes this increment land on index 0 for the first chunk and
                // skip the length character for every later one.
                pos++
                result[count++] = decryptString(key, decodeKey(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < packed.length) {
                    chunkLength = packed[pos].code
                } else if (!secondPart) {
                    // the second block uses its own key
                    secondPart = true
                    packed = ""
                    chunkLength = 55
                    key = 25
                    pos = -1
                } else {
                    return result
                }
            }
        }

        private fun decodeKey(s: String): CharArray {
            val charArray = s.toCharArray()
            // A one-character chunk gets an extra XOR with 33 before the main pass. Longer chunks
            // pass through unchanged.
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 33).toChar()
            }
            return charArray
        }

        private fun decryptString(key: Int, charArray: CharArray): String {
            var index = 0
            while (index < charArray.size) {
                val c = charArray[index]
                // The mask repeats every seven characters. For example, with key 7, index 0 is
                // XORed with 7 xor 89 = 94.
                val mask = when (index % 7) {
                    0 -> 89
                    1 -> 36
                    2 -> 102
                    3 -> 8
                    4 -> 15
                    5 -> 10
                    else -> 33
                }
                charArray[index] = (c.code xor (key xor mask)).toChar()
                index = index + 1
            }
            return String(charArray).intern()
        }
    }

    /**
     * The stream is parsed only on the first access of trustRoot, so it must stay readable until
     * validateChain first runs.
     */
    private val trustRoot: X509Certificate by lazy(CertificateLoader(trustedRootStream))

    fun validateChain(bytes: ByteArray): ByteArray {
        // One instance is shared by the parser and by every verifier built in the loop.
        val digestProvider = Tk()
        val parser = try {
            Rx(digestProvider, bytes)
        } catch (e: Throwable) {
            W7.i.c(e, strings[9] + e.message)
            fail(strings[16], e)
        }

        // The stream is closed by use as soon as Vk.b returns. This happens before any signer is
        // checked.
        val beforeBeforeMe =
            parser.d().b().use { stream ->
                Vk.b(stream)
            }
        val certStore = Rn().a(parser.b()).a()
        val certs = certStore.getCertificates(null)
        // Every certificate in the store is cast to X509Certificate, so any other kind makes the
        // cast throw. The set is the pool that path building draws from.
        val converters =
            certs.map {
                it as X509Certificate
            }.toSet()
        val certificateReverter = SignatureAlgorithmFinder()
        val signers = parser.a().toList()
        // Input with no signers is always rejected.
        if (signers.isEmpty()) {
            throw IllegalStateException(strings[2])
        }
        // Signers are checked in order, and the first failure stops the loop. Messages end with
        // the signer's index, so the third signer reports 2.
        signers.forEachIndexed { index, signerInformation ->
            val selector = Rv().a(signerInformation.a())
            val cert =
                certStore.getCertificates(selector)
                    .firstOrNull()
                    ?: throw IllegalStateException("${strings[4]}$index")
            val verifier =
                RJ(digestProvider).apply {
                    a(certificateReverter)
                }
            check(
                signerInformation.b(
                    verifier.a(cert as X509Certificate)
                )
            )
            { "${strings[15]}$index" }
            // The built path is discarded. Only the exception from a failed build matters, and
            // every signer must reach the same root.
            buildPath(cert, setOf(trustRoot), converters)
        }
        return beforeBeforeMe
    }

    private fun buildPath(
        cert: X509Certificate,
        trusts: Set<X509Certificate>,
        pool: Set<X509Certificate>
    ): PKIXCertPathBuilderResult {
        // The selector pins the path's end to exactly this certificate. Revocation checking is
        // off, so revoked certificates are not rejected here.
        val targetConstraints = X509CertSelector().apply { certificate = cert }
        val ta = trusts.map { TrustAnchor(it, null) }.toSet()
        val params =
            PKIXBuilderParameters(ta, targetConstraints).apply {
                isRevocationEnabled = false
                addCertStore(
                    CertStore.getInstance(
                        strings[1],
                        CollectionCertStoreParameters(pool)
                    )
                )
            }
        // If no path is found, build throws CertPathBuilderException.
        return CertPathBuilder.getInstance(strings[10])
            .build(params) as PKIXCertPathBuilderResult
    }
}
