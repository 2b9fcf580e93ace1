/*
 * Verifies signed data and returns the signed content only if every signer passes.
 * verifyAndExtract passes the input bytes to RQ, reads the content, and puts the embedded
 * certificates into a CertStore. For each signer it looks up the signer's certificate, requires
 * the signer check through an R2 verifier set up with an AlgorithmRegistry to succeed, and then
 * builds a PKIX path from that certificate to the root certificate read from the constructor's
 * stream. Every failed step throws, so a returned array means all signers were accepted.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertSelector
import java.security.cert.CertStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import kotlin.io.use

import org.b.b.a.RG
import org.b.c.R0
import org.b.c.RQ
import org.b.c.RZ
import org.b.c.a.R2
import org.b.c.a.RO
import org.b.g.a.Tz
import org.b.i.b.VN
import org.tinylog.kotlin.Logger

class CertChainVerifier internal constructor(trustedRootStream : InputStream) {
    /**
     * Parsed only on first access. `use` closes the constructor's stream after that read, so the
     * cached value is the only copy. The default lazy mode is synchronized, so concurrent first
     * calls parse the stream once.
     */
    private val rootCertLazy = lazy() {
        trustedRootStream.use { stream ->
            CertificateFactory.getInstance("X.509").generateCertificate(stream) as X509Certificate
        }
    }

    private fun getRootCertificate(): X509Certificate {
        return rootCertLazy.value
    }

    /// checks if the [data] is signed with a valid certificate chain
    fun verifyAndExtract(data: ByteArray): ByteArray {
        // The same Tz instance goes to RQ and to every R2 verifier built in the loop below.
        val signedBytes = Tz()
        val cmsSignedData: RQ
        try {
            cmsSignedData = RQ(signedBytes, data)
        } catch (e: Throwable) {
            Logger.c(e, strings[6] + e.message)
            // throwWithCause must never return here: otherwise cmsSignedData could be unassigned
            // at its next use, which Kotlin rejects.
            throwWithCause(strings[2], e)
        }
        // The content is read in full and its stream closed before any signer is checked, but it
        // is returned only after the loop succeeds.
        val signedContent: ByteArray = (cmsSignedData.d().b() as InputStream).use { inputStream -> VN.b(inputStream) }
        val certStore: CertStore = RG().a(cmsSignedData.b()).a()
        // A null selector returns every certificate. Each is cast to X509Certificate, so a
        // non-X509 entry fails here, which is what lets the later cast of the signer's certificate
        // succeed. The set supplies intermediates for every path build.
        val certs = certStore.getCertificates(null).map { it as X509Certificate }.toSet()
        val algorithmRegistry = AlgorithmRegistry()

        val signers: R0 = cmsSignedData.a()
        val signerList = signers.toList()
        // Without this check an empty signer list would skip the loop and the content would be
        // returned with nothing verified.
        if (signerList.isEmpty()) {
            throw IllegalStateException(strings[10])
        }
        // Zero-based and used only in failure messages, so a failure on the second signer reports
        // 1.
        var signerIndex = 0
        signerList.forEach { signerInformation: RZ ->
            val selector: CertSelector = RO().a(signerInformation.a())
            val certMatches = certStore.getCertificates(selector)
            // If several certificates match, only the first is used.
            val cert: Certificate = certMatches.firstOrNull() ?: throw IllegalStateException(strings[9] + signerIndex)
            val verifier: R2 = R2(signedBytes).apply { a(algorithmRegistry) }
            if(!signerInformation.b(verifier.a(cert as X509Certificate))) {
                throw IllegalStateException(strings[13] + signerIndex)
            }
            // The result is discarded; only the exception thrown when no path is found matters.
            // The trust set always holds the single root certificate.
            buildCertPath(cert, setOf(getRootCertificate()), certs)
            signerIndex++
        }
        return signedContent
    }

    /// creates a PKIX cert chain from [cert] to [trustedRootCerts] using the [intermediateCerts] as a helper store
    /// throws exceptions if the chain can not be built
    private fun buildCertPath(cert: X509Certificate, trustedRootCerts: Set<X509Certificate>, intermediateCerts: Set<X509Certificate>): PKIXCertPathBuilderResult {
        val selector: X509CertSelector = X509CertSelector().also { theSelector ->
            theSelector.certificate = cert
        }
        val trustedRootStore = trustedRootCerts.map { cert -> TrustAnchor(cert, null) }.toSet()
        val builderParams = PKIXBuilderParameters(trustedRootStore, selector)
        // The path is accepted without CRL or OCSP checks.
        builderParams.isRevocationEnabled = false
        val intermediateCertStore = CertStore.getInstance(strings[11], CollectionCertStoreParameters(intermediateCerts))
        builderParams.addCertStore(intermediateCertStore)
        return CertPathBuilder.getInstance(strings[0]).build(builderParams) as PKIXCertPathBuilderResult
    }

    /**
     * A shared TrustStoreLoader is created when the companion initializes.
     */
    companion object {
        val loader = TrustStoreLoader()
        
        private val strings = buildStrings()
        
        /// decodes the string table; the length of every chunk after the first is stored in the char before it
        private fun buildStrings(): Array<String> {
            val decodedStrings = arrayOfNulls<String>(17)
            var decodedStringsIndex = 0
            var encoded = ""
            var chunkSize = 4
            var key = 12
            var secondPart = false
            var currentChunk = -1
            while (true) {
                // Walk example: from -1 with chunkSize 4, the chunk covers 0..3, position 4 holds
                // the next length, and the next chunk starts at 5.
                currentChunk++
                decodedStrings[decodedStringsIndex++] = xorChunk(key, prepareChunk(encoded.substring(currentChunk, currentChunk + chunkSize)))
                currentChunk += chunkSize
                if (currentChunk < encoded.length) {
                    chunkSize = encoded[currentChunk].code
                    continue
                }
                if (secondPart) break
                // the second part of the table is decoded with its own key
                secondPart = true
                encoded = ""
                chunkSize = 5
                key = 50
                currentChunk = -1
            }
            @Suppress("UNCHECKED_CAST")
            return decodedStrings as Array<String>
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // One-character chunks get an extra XOR before the shared mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        private fun xorChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters, so index 8 uses 75. XOR with key xor mask
                // is its own inverse.
                val mask = when (index % 7) {
                    0 -> 37
                    1 -> 75
                    2 -> 82
                    3 -> 115
                    4 -> 100
                    5 -> 19
                    else -> 37
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
