/*
 * Checks a byte payload against one trusted root certificate and returns the content taken from
 * it. The root is parsed from the constructor's stream only on first use, at the first
 * path-building step, so that stream must still be readable then. verifyAndExtract builds an
 * object from the input, reads its content into the result before any check, and gathers the
 * certificates the object carries. For every signer entry it then finds a matching certificate,
 * checks the signer with it, and builds a PKIX path from that certificate to the root, using the
 * carried certificates as intermediates. Any failed step throws, so the result is returned only
 * when every signer passes.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import org.b.b.a.Rp
import org.b.c.Rz
import org.b.c.a.RL
import org.b.c.a.Rx
import org.b.g.a.Tm
import org.b.i.b.Vm
import org.tinylog.a.W9

class CertificateVerifier private constructor(trustedRootStream: InputStream) {


    /**
     * The lazy delegate parses at most once on success; if parsing or the cast throws, that access
     * throws and the next access tries again.
     */
    private val rootCertificate: X509Certificate by lazy {
        CertificateFactory.getInstance("X.509").generateCertificate(trustedRootStream) as X509Certificate
    }

    companion object {
        /**
         * Filled once when the companion is initialized; every index used below must be under the
         * 17 slots allocated.
         */
        private val messages = decodeMessages()

        // Builds the string table from two encoded blocks, each decoded with its own key
        private fun decodeMessages(): Array<String> {
            val data = arrayOfNulls<String>(17)
            var i = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 6
            var position = -1

            // Chunks are length-prefixed: after a chunk is consumed, the character at the new
            // position gives the next chunk's length.
            outer@ while (true) {
                var key = 3
                ++position
                var chunk = encoded.substring(position, position + chunkLength)
                var secondPart = false
                while (true) {
                    val chars = chunk.toCharArray()
                    // A one-character chunk gets an extra xor with 100 before the per-index masks
                    // are applied.
                    if (chars.size < 2) chars[0] = (chars[0].toInt() xor 100).toChar()
                    data[i++] = decodeString(key, chars)
                    position += chunkLength
                    if (position < length) {
                        chunkLength = encoded[position].toInt()
                        // While still in the first block, restart the outer loop so the key goes
                        // back to 3.
                        if (!secondPart) continue@outer
                    } else if (secondPart) {
                        break@outer
                    } else {
                        // The first block is exhausted, so switch to the second block with its own
                        // starting chunk length and position.
                        encoded = ""
                        length = encoded.length
                        chunkLength = 71
                        position = -1
                    }
                    key = 70
                    ++position
                    chunk = encoded.substring(position, position + chunkLength)
                    secondPart = true
                }
            }
            // The cast assumes every one of the 17 slots was filled.
            return data as Array<String>
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val ch = chars[index]
                // The mask cycles through seven values by position; for example, character 9 takes
                // the mask for 9 % 7 = 2.
                val mask: Int = when (index % 7) {
                    0 -> 27
                    1 -> 44
                    2 -> 89
                    3 -> 114
                    4 -> 94
                    5 -> 44
                    else -> 100
                }
                chars[index] = (ch.toInt() xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return (String(chars) as java.lang.String).intern()
        }
    }

    fun verifyAndExtract(input: ByteArray): ByteArray {
        val digestCalculatorProvider = Tm()
        val signedData = try {
            Rz(digestCalculatorProvider, input)
        } catch (e: Throwable) {
            // Any throwable from construction goes to W9.i.c with messages[6] and the exception's
            // message, then to ErrorReporter.throwWrapped.
            W9.i.c(e, messages[6] + e.message)
            ErrorReporter.throwWrapped(messages[16], e)
        }

        val outputStream = signedData.d()
        // use closes the stream after Vm::b, even when that call throws; the bytes are taken here,
        // before any signer is checked.
        val result = outputStream.b().use(Vm::b)

        val verified = signedData
        val x509Store = Rp().a(verified.b()).a()
        // The query uses a null selector, and each result is cast, so a non-X509Certificate entry
        // throws ClassCastException.
        val signingCertificates = x509Store.getCertificates(null)
            .map { certificate -> certificate as X509Certificate }.toSet()

        val calculatorProvider = ServiceLookup()


        val signerStore = verified.a()
        val signerInformationSet = signerStore.toList()

        // With no signer entries the forEach below would check nothing, so an empty list is
        // rejected outright.
        if (signerInformationSet.isEmpty()) {
            throw java.lang.IllegalStateException(messages[13])
        }

        // Failure messages append the zero-based index; for example, the third signer reports 2.
        signerInformationSet.forEachIndexed {index, signer ->
            val signingCertificate = x509Store.getCertificates(Rx().a(signer.a()))
                .firstOrNull() ?: throw IllegalStateException(messages[1] + index)

            // A fresh RL is built for each signer from the shared digestCalculatorProvider.
            val verifierProvider = RL(digestCalculatorProvider)
            verifierProvider.a(calculatorProvider)

            val verifier = verifierProvider
                .a(signingCertificate as X509Certificate)
            if (!signer.b(verifier)) {
                throw IllegalStateException(messages[10] + index)
            }

            // The returned path is ignored; only an exception from building it stops verification.
            buildCertPath(signingCertificate, setOf(rootCertificate), signingCertificates)
        }

        return result
    }

    private fun buildCertPath(
        certificate: X509Certificate,
        anchorCertificates: Set<X509Certificate>,
        intermediateCertificates: Set<X509Certificate>
    ): PKIXCertPathBuilderResult {
        val targetConstraints = X509CertSelector()
        targetConstraints.certificate = certificate
        val anchors = HashSet<TrustAnchor>()
        anchorCertificates.forEach {
            anchors.add(TrustAnchor(it, null))
        }
        val parameters = PKIXBuilderParameters(anchors, targetConstraints)
        // With revocation off, building makes no CRL or OCSP checks.
        parameters.isRevocationEnabled = false
        parameters.addCertStore(CertStore.getInstance(messages[9],
                CollectionCertStoreParameters(intermediateCertificates)))

        val cpb = CertPathBuilder.getInstance(messages[8])
        // build throws CertPathBuilderException when no chain links the certificate to an anchor.
        val path = cpb.build(parameters)
        return path as PKIXCertPathBuilderResult
    }
}
