/*
 * Checks signed bytes against one trusted root certificate and returns the embedded content only
 * when every signer passes. Instances come only from create, and the root certificate is read
 * lazily, so the input stream is consumed on the first verification rather than at construction.
 * verifySignedData parses the bytes, reads out the content, and loads all embedded certificates
 * into an in-memory store. For each signer it finds that signer's certificate, checks the
 * signature, and then calls buildPath to chain the certificate to the root. Any failure, including
 * an empty signer list, ends in an exception, so no content is returned.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertPathParameters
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
import org.b.b.a.Rn
import org.b.c.RH
import org.b.c.Rx
import org.b.c.a.RJ
import org.b.c.a.Rv
import org.b.g.S1
import org.b.g.SZ
import org.b.g.a.Tk
import org.b.i.b.Vk
import org.tinylog.a.W7

/**
 * The constructor is private, so companion create is the only way to build an instance; the stream
 * is kept only for the lazy trustRoot.
 */
class CertificateVerifier private constructor(trustedRootStream: InputStream) {
    companion object {
        private val strings: Array<String>

        private fun toCharKey(s: String): CharArray {
            val ca = s.toCharArray()
            // Only a one-character input is changed here, by XOR with 108. Longer inputs pass
            // through unchanged to decodeChars.
            if (ca.size < 2) ca[0] = (ca[0].toInt() xor 108).toChar()
            return ca
        }

        // Decodes an obfuscated string with a per-position XOR mask
        private fun decodeChars(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask: Int
                when (index % 7) {
                    0 -> mask = 36
                    1 -> mask = 79
                    2 -> mask = 5
                    3 -> mask = 81
                    4 -> mask = 90
                    5 -> mask = 48
                    else -> mask = 108
                }
                // Each character is XORed with the seed combined with a mask that cycles every 7
                // positions. For example, with seed 12 at index 0 the key is 12 xor 36 = 40.
                chars[index] = (chars[index].toInt() xor (seed xor mask)).toChar()
            }

            return String(chars).intern()
        }

        // Splits a blob of length-prefixed segments and decodes each segment
        private fun decodeSegments(blob: String, firstLength: Int, seed: Int, out: MutableList<String>) {
            var length = firstLength
            // Starting at -1 lets the increment at the top of the loop land on 0 for the first
            // segment. On later passes the same increment skips the length character.
            var index = -1
            while (true) {
                index++
                out.add(decodeChars(seed, toCharKey(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) return
                // After the first segment, each segment's length is the code of the character just
                // before it. With firstLength 10, chars 0..9 form segment one, blob[10] gives the
                // next length, and that segment starts at 11.
                length = blob[index].toInt()
            }
        }

        init {
            val decoded = mutableListOf<String>()
            decodeSegments("", 10, 12, decoded)
            decodeSegments("", 71, 91, decoded)
            // Indices run across both calls in order, so the first call's segments come first in
            // strings.
            strings = decoded.toTypedArray()
        }

        fun create(trustedRootStream: InputStream): CertificateVerifier = CertificateVerifier(trustedRootStream)
    }

    /**
     * Kotlin's default lazy is synchronized, so the certificate is generated once even under
     * concurrent calls, and the stream is read only on that first access.
     */
    private val trustRoot: Lazy<Certificate> = lazy {
        CertificateFactory.getInstance("X.509").generateCertificate(trustedRootStream)
    }

    private val rootCertificate: X509Certificate get() = trustRoot.value as X509Certificate

    fun verifySignedData(data: ByteArray): ByteArray {
        val signedDataParser: Rx
        val digestProvider: Tk = Tk()

        try {
            signedDataParser =
                Rx(digestProvider as SZ, data)
        } catch (e: Throwable) {
            // The value is assigned only inside try and is used after the catch, so the compiler
            // accepts this only if throwWrapped never returns normally.
            W7.i.c(e, "${strings[2]}${e.message}")
            ErrorReporter2.throwWrapped(
                strings[8], e
            )
        }

        // use closes the stream after reading, even if reading throws.
        val content: ByteArray = signedDataParser.d().b().use {
            Vk.b(it)
        }

        val certificatesMemoryStore: CertStore = Rn().a(signedDataParser.b()).a()
        // A null selector makes CertStore return every certificate it holds.
        val collections: MutableCollection<out Certificate> = certificatesMemoryStore.getCertificates(null)

        // The casts throw ClassCastException if any embedded certificate is not X.509.
        val chainsMemoryStore: Set<X509Certificate> =
            collections.map { it as X509Certificate }.toSet()

        val c = VerifierSetting()

        val signers: RH = signedDataParser.a()
        // With no signers the method throws instead of returning unchecked content.
        val res = signers.toList().ifEmpty { throw kotlin.IllegalStateException(strings[12]) }
        res.forEachIndexed { index, rg ->
            val converter: Rv = Rv()

            // The signer's certificate is looked up in the same embedded store, and only the first
            // match is used.
            val certStore: MutableCollection<out Certificate> =
                certificatesMemoryStore.getCertificates(converter.a(rg.a()) as CertSelector)

            val cert: Certificate = certStore.firstOrNull()
                ?: throw IllegalStateException(strings[3] + index)

            val verifier = RJ(digestProvider as SZ).apply { a(c as S1) }

            if (!rg.b(verifier.a(cert as X509Certificate))) {
                throw IllegalStateException(strings[5] + index)
            }

            // The built path is discarded; this call matters only because it throws when no chain
            // reaches the root.
            buildPath(cert, setOf(rootCertificate), chainsMemoryStore)
        }

        return content
    }

    private fun buildPath(
        target: X509Certificate,
        trustedAnchors: Set<X509Certificate>,
        chainsMemoryStore: Set<X509Certificate>
    ): PKIXCertPathBuilderResult {
        val targetSelector = X509CertSelector()
        // Pinning the exact certificate makes the builder search for a path to this target only.
        targetSelector.certificate = target

        val trustAnchors: Set<TrustAnchor> =
            trustedAnchors
                .map { x509: X509Certificate ->
                    TrustAnchor(
                        x509, null
                    )
                }
                .toSet()

        val pkixParams = PKIXBuilderParameters(trustAnchors, targetSelector as CertSelector)

        // Revocation checking is off, so the path is checked without CRL or OCSP data.
        pkixParams.isRevocationEnabled = false

        // All embedded certificates, not just the signer's, are offered as candidate
        // intermediates.
        val intermediateCertStore: CertStore = CertStore.getInstance(
            strings[0], CollectionCertStoreParameters(
                chainsMemoryStore as MutableCollection<*>
            )
        )
        pkixParams.addCertStore(intermediateCertStore)

        val builder: CertPathBuilder = CertPathBuilder.getInstance(strings[13])

        return builder.build(pkixParams as CertPathParameters) as PKIXCertPathBuilderResult
    }
}
