/*
 * Checks signed data against one trusted root certificate read from a classpath resource, and
 * returns the payload the data carries. open() finds the resource and passes its stream to the
 * private constructor. The certificate is read from that stream lazily, the first time path
 * building needs it. validate parses the input and requires at least one signer. For each signer
 * it finds that signer's certificate among those embedded in the data, requires the signature
 * check to pass, and builds a PKIX path from that certificate to the root, using every embedded
 * certificate as an intermediate.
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

import org.b.b.a.QQ
import org.b.c.Q0
import org.b.c.a.QY
import org.b.c.a.Rb
import org.b.g.a.SJ
import org.b.i.b.UX
import org.tinylog.b.VX

// Messages and algorithm names are stored packed and unpacked on first use.
private val validatorStrings: Array<String> = ArrayList<String>(17).also {
    // Both calls append to the same list, so the second call's strings take the indices after the
    // first call's, and the fixed indices used below depend on this order.
    unpackValidatorStrings("", 'F'.code, 96, it)
    unpackValidatorStrings("", 4, 105, it)
}.toTypedArray()

/**
 * Splits the packed text into length-prefixed segments. The first segment's length is given by the
 * caller. After that, the char at the current position gives the next length and is skipped: if
 * packed[5] has code 3, the next segment is chars 6 to 8.
 */
private fun unpackValidatorStrings(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
    var length = firstLength
    var start = 0
    while (true) {
        into.add(decodeValidatorChars(key, maskValidatorChars(packed.substring(start, start + length))))
        start += length
        if (start >= packed.length) {
            break
        }
        length = packed[start].code
        start++
    }
}

private fun maskValidatorChars(value: String): CharArray {
    val chars = value.toCharArray()
    // Only single-char segments get this extra XOR before the shared decoding step.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xc).toChar()
    }
    return chars
}

private fun decodeValidatorChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The salt cycles every 7 chars, so index 8 uses the index-1 salt. With key 96 that char
        // is XORed with 96 xor 4 = 100.
        val salt = when (index % 7) {
            0 -> 74
            1 -> 4
            2 -> 116
            3 -> 94
            4 -> 7
            5 -> 124
            else -> 12
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}

class CertificateChainValidator private constructor(trustedRootStream: InputStream) {
    /**
     * Read once and then cached. use closes the resource stream after the certificate is parsed.
     */
    private val certificate: X509Certificate by lazy {
        trustedRootStream.use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
    }

    fun validate(data: ByteArray): ByteArray {
        val digestProvider = SJ()
        val signedData = try {
            Q0(digestProvider, data)
        } catch (e: Throwable) {
            // A parse failure is logged with its message and then passed to ErrorReporter.fail
            // along with the cause.
            VX.c(e, "${validatorStrings[11]}${e.message}")
            ErrorReporter.fail(validatorStrings[7], e)
        }

        // The payload is read out and its stream closed before any signer is checked. It is
        // returned only if every signer passes.
        val decoded = (signedData.d().b() as InputStream).use { UX.b(it) }


        val certificates = QQ().a(signedData.b()).a()
        // The whole embedded set is offered as intermediates for each signer's path, not just that
        // signer's own chain.
        val signersCertificates = certificates.getCertificates(null).map { it as X509Certificate }.toSet()
        val algorithmFinder = SignerAlgorithmFinder()

        val signers = signedData.a().toList()

        // Data with no signers is rejected here; otherwise the loop below would run zero times and
        // the payload would be returned with no signer checked.
        check(signers.isNotEmpty()) { validatorStrings[14] }

        // The index goes into the failure messages, so a failure on the second signer reports 1.
        signers.forEachIndexed { index, signerInformation ->
            val signerCertificate = certificates.getCertificates(QY().a(signerInformation.a())).firstOrNull()
                ?: throw IllegalStateException("${validatorStrings[0]}$index")

            val verifierBuilder = Rb(digestProvider).apply { a(algorithmFinder) }

            val signed = signerInformation.b(verifierBuilder.a(signerCertificate as X509Certificate))
            check(signed) { "${validatorStrings[12]}$index" }

            // The result is discarded. CertPathBuilder.build throws when no path to the root
            // exists, so each signer must chain to it.
            buildPath(signerCertificate, setOf(certificate), signersCertificates)
        }

        return decoded
    }

    private fun buildPath(cert: X509Certificate, trustedRootCerts: Set<X509Certificate>, intermediateCerts: Set<X509Certificate>): PKIXCertPathBuilderResult {
        val selector = X509CertSelector()
        selector.certificate = cert
        // The selector pins the path's end to the signer certificate. The anchors carry no name
        // constraints.
        val pkixParams = PKIXBuilderParameters(trustedRootCerts.map { TrustAnchor(it, null) }.toSet(), selector)
        // Turns off CRL/OCSP revocation checking, so the path is judged only by signatures and
        // validity.
        pkixParams.isRevocationEnabled = false
        val intermediateCertStore = CertStore.getInstance(validatorStrings[16], CollectionCertStoreParameters(intermediateCerts))
        pkixParams.addCertStore(intermediateCertStore)
        val builder = CertPathBuilder.getInstance(validatorStrings[8])

        return builder.build(pkixParams) as PKIXCertPathBuilderResult
    }

    companion object ValidatorFactory {
        // Resource name and error message are stored packed and unpacked on first use.
        private val factoryStrings: Array<String> = ArrayList<String>(2).also {
            unpackFactoryStrings("", 11, 104, it)
        }.toTypedArray()

        fun open(): CertificateChainValidator {
            // A missing resource gives null, which falls through to ErrorReporter.fail with the
            // second string.
            return CertificateChainValidator::class.java.classLoader
                .getResourceAsStream(factoryStrings[0])
                ?.let(::CertificateChainValidator)
                ?: ErrorReporter.fail(factoryStrings[1])
        }

        /**
         * Uses the same segment scheme as the top-level table, with its own mask and salts.
         */
        private fun unpackFactoryStrings(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into.add(decodeFactoryChars(key, maskFactoryChars(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) {
                    break
                }
                length = packed[start].code
                start++
            }
        }

        private fun maskFactoryChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x14).toChar()
            }
            return chars
        }

        private fun decodeFactoryChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 90
                    1 -> 15
                    2 -> 27
                    3 -> 110
                    4 -> 122
                    5 -> 19
                    else -> 20
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
