/*
 * Reads CMS signed data, hands its content to a caller, then checks every signature and signer
 * certificate against one trusted root certificate. consumeAndVerify parses the stream, runs the
 * consumer on the signed content, verifies each signer with an algorithm finder limited to listed
 * name prefixes, and builds a PKIX path from each signer certificate to the root through the
 * embedded certificates. The root is loaded lazily from the supplied stream factory. Names,
 * messages and lookup types come from tables that decodeStrings builds.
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

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.tinylog.kotlin.Logger

class SignatureManager(trustedRootStream: () -> InputStream = { SignatureManager::class.java.classLoader.getResourceAsStream(strings[16]) ?: errorResult(strings[7]) }) {

    // Lazy, so the stream factory runs at most once per instance, on the first certificate check,
    // and use closes the stream once the certificate is parsed.
    private val trustedRoot: X509Certificate by lazy {
        trustedRootStream().use { CertificateFactory.getInstance(TrustedRootStrings.strings[0]).generateCertificate(it) as X509Certificate }
    }

    fun <T> consumeAndVerify(data: InputStream, consume: (InputStream) -> T): T {
        val digestProvider = BcDigestCalculatorProvider()
        // Input that cannot be parsed as CMS signed data is logged and passed to errorResult along
        // with its cause.
        val parser = try {
            CMSSignedDataParser(digestProvider, data)
        } catch (e: Throwable) {
            Logger.warn(e, strings[11] + e.message)
            errorResult(strings[17], e)
        }

        // The content must be read before any signature is checked, since the streaming parser
        // computes digests while the content is read. consume therefore sees the data even when a
        // check below throws; its result is returned only if every check passes.
        val result = parser.signedContent.contentStream.use(consume)

        val store = JcaCertStoreBuilder()
                .addCertificates(parser.certificates)
                .build()

        // Every embedded certificate, signer ones included, is offered as a possible intermediate
        // for path building.
        val intermediateCerts = store.getCertificates(null).map { it as X509Certificate }.toSet()

        val algFinder = WhitelistedSignatureAlgorithmIdentifierFinder()

        val signerInfos = parser.signerInfos.toList()

        // Data with no signers is rejected rather than passing with nothing checked.
        if (signerInfos.isEmpty())
            throw IllegalStateException(strings[5])

        // Every signer must pass; the first failure throws with that signer's index.
        for ((idx, signerInformation) in signerInfos.withIndex()) {
            // The signer's certificate is looked up among the embedded ones by signer identifier;
            // if none matches, this throws with the index.
            val signerCert = store.getCertificates(JcaX509CertSelectorConverter().getCertSelector(signerInformation.sid)).firstOrNull() as X509Certificate?
                    ?: throw IllegalStateException(strings[14] + idx)

            // Signature algorithm names are resolved through the prefix-limited finder, whose find
            // throws for names outside its list.
            val verified = signerInformation.verify(JcaSignerInfoVerifierBuilder(digestProvider).apply {
                setSignatureAlgorithmFinder(algFinder)
            }.build(signerCert))

            if (!verified)
                throw IllegalStateException(strings[2] + idx)
            // The path check runs only after the signature verifies; if no path to the root
            // exists, CertPathBuilder.build throws.
            verifyCertificate(signerCert, setOf(trustedRoot), intermediateCerts)
        }
        return result
    }

    private fun verifyCertificate(cert: X509Certificate,
                                  trustedRootCerts: Set<X509Certificate>,
                                  intermediateCerts: Set<X509Certificate>): PKIXCertPathBuilderResult {
        // The selector pins the path's target to exactly this certificate.
        val selector = X509CertSelector()
        selector.certificate = cert

        val trustAnchors = trustedRootCerts.map { TrustAnchor(it, null) }.toSet()
        val pkixBuilderParams = PKIXBuilderParameters(trustAnchors, selector)
        // Path building makes no CRL or OCSP lookups.
        pkixBuilderParams.isRevocationEnabled = false
        // Intermediates reach the builder through a collection cert store whose type name comes
        // from the strings table.
        pkixBuilderParams.addCertStore(
                CertStore.getInstance(
                        strings[4],
                        CollectionCertStoreParameters(intermediateCerts)))

        return CertPathBuilder.getInstance(strings[3]).build(pkixBuilderParams) as PKIXCertPathBuilderResult
    }

    private class WhitelistedSignatureAlgorithmIdentifierFinder : SignatureAlgorithmIdentifierFinder {
        companion object {
            private val strings = decodeStrings(
                    10,
                    0x5c,
                    intArrayOf(25, 28, 9, 84, 48, 119, 92),
                    Triple("", 8, 11),
                    Triple("", 6, 96))
        }

        private val whitelistedAlgNamePrefixes = listOf(
            strings[3],
            strings[8],
            strings[4],
            strings[1],
            strings[7],
            strings[0])
        private val defaultFinder = DefaultSignatureAlgorithmIdentifierFinder()

        /**
         * Matching is by prefix, so any name that starts with a listed prefix passes; any other
         * name throws, with the name placed between two table fragments. Names that pass are
         * resolved by BouncyCastle's default finder.
         */
        override fun find(algName: String): AlgorithmIdentifier {
            if (whitelistedAlgNamePrefixes.none { algName.startsWith(it) })
                throw IllegalStateException(strings[5] + algName + strings[6])

            return defaultFinder.find(algName)
        }
    }

    private object TrustedRootStrings {
        val strings: Array<String> = decodeStrings(
                2,
                0x35,
                intArrayOf(52, 95, 56, 19, 59, 30, 53),
                Triple("", 5, 64))
    }

    companion object {
        /**
         * Built on first access, not when the class loads.
         */
        private val strings by lazy {
            decodeStrings(
                18,
                0x6a,
                intArrayOf(68, 77, 44, 125, 119, 71, 106),
                Triple("", 71, 16),
                Triple("", 11, 12))
        }
    }
}

/**
 * Builds a string table from segments of length-prefixed encoded entries.
 * Each segment gives its data, the length of its first entry and its key.
 */
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(size: Int, singleCharMask: Int, keys: IntArray, vararg segments: Triple<String, Int, Int>): Array<String> {
    val result = arrayOfNulls<String>(size)
    var count = 0
    // Segments are decoded in order, and count runs on across them, so the second segment's
    // entries follow the first's.
    for ((data, firstLength, key) in segments) {
        var length = firstLength
        var pos = -1
        // The first entry's length comes from the segment; each later entry is preceded by one
        // char whose code gives its length.
        while (true) {
            pos++
            val chars = data.substring(pos, pos + length).toCharArray()
            if (chars.size < 2)
                // One-char entries are first XORed with singleCharMask.
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            for (index in chars.indices)
                // Each char is then XORed with the segment key xor keys[index % 7], so the mask
                // repeats every seven chars.
                chars[index] = (chars[index].code xor (key xor keys[index % 7])).toChar()
            result[count++] = String(chars).intern()
            pos += length
            // The segment ends once the next length position reaches the end of the data.
            if (pos >= data.length) break
            length = data[pos].code
        }
    }
    // The unchecked cast relies on the segments filling all size slots.
    return result as Array<String>
}
