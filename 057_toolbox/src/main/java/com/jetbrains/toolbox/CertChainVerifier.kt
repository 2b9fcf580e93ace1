/*
 * Checks a signed message against a root certificate bundled as a classpath resource and returns
 * the embedded content. TrustRootLoader.load opens the resource and hands the stream to the
 * private constructor; the root is parsed lazily on the first verify call. verify parses the
 * message, reads the content and gathers the embedded certificates. For each signer it then checks
 * the signature, using an AlgorithmFilter, and builds a PKIX path to the root. unpackStrings
 * rebuilds the string tables used for messages and for the CertStore and CertPathBuilder type
 * names.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate

import org.b.b.a.RI
import org.b.c.R1
import org.b.c.R2
import org.b.c.RS
import org.b.c.RW
import org.b.c.a.R4
import org.b.c.a.RQ
import org.b.g.a.TB
import org.b.i.b.VP
import org.tinylog.kotlin.Logger

class CertChainVerifier private constructor(trustedRootStream: InputStream)
{
    private val rootCertificate: X509Certificate by lazy {
        // use closes the resource stream once the certificate is parsed, and lazy makes this the
        // stream's only read.
        trustedRootStream.use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
    }

    fun verify(message: ByteArray): ByteArray
    {
        val digestProvider = TB()
        // A parse failure is logged with its message and handed to ErrorReporter.fail instead of
        // escaping from the constructor call.
        val cms: RS = try {
            RS(digestProvider, message)
        } catch (t: Throwable) {
            Logger.c(t, strings[16] + t.message)
            ErrorReporter.fail(strings[1], t)
        }
        val content: RW = cms.d()
        // The content is read fully and its stream closed before any signer is checked, but it is
        // returned only after the loop finishes.
        val result: ByteArray = (content.b() as InputStream).use { VP.b(it) }
        val certStore: CertStore = RI().a(cms.b()).a()
        // getCertificates(null) selects every certificate in the store, and these become the
        // intermediates for path building.
        val certs: Set<X509Certificate> = certStore.getCertificates(null).map { it as X509Certificate }.toSet()
        val provider = AlgorithmFilter()

        val signerInfos: R2 = cms.a()
        val signers: List<R1> = signerInfos.toList()
        // Without this check, a message with no signers would skip the loop and return its content
        // unchecked.
        if (signers.isEmpty())
        {
            throw IllegalStateException(strings[4])
        }
        // k is the zero-based index of the current signer, appended to error messages.
        var k = 0
        for (sign in signers)
        {

            val selector = RQ()

            // Only the first certificate that matches the signer's selector is used; if none
            // matches, the error names the signer index.
            val signerCert: Certificate = certStore.getCertificates(selector.a(sign.a())).firstOrNull()
                                            ?: throw IllegalStateException(strings[8] + k)

            // Each signer gets a fresh verifier built on the shared digestProvider and the single
            // AlgorithmFilter.
            val verifier: R4 = R4(digestProvider).apply { a(provider) }

            if (!sign.b(verifier.a(signerCert as X509Certificate)))
            {
                throw IllegalStateException(strings[9] + k)
            }


            // The result is discarded; the call matters because CertPathBuilder.build throws when
            // no path to the root can be built.
            buildPath(signerCert, setOf(rootCertificate), certs)
            k += 1

        }

        return result
    }

    // Builds a PKIX path from the signer certificate to the trusted roots, with the embedded certificates as intermediates.
    private fun buildPath(cert: X509Certificate, trustedRootCerts: Set<X509Certificate>,
                          intermediateCerts: Set<X509Certificate>): PKIXCertPathBuilderResult  {
        val target = X509CertSelector().also { it.certificate = cert }
        val trustAnchors = trustedRootCerts.map { TrustAnchor(it, null) }.toSet()
        val params = PKIXBuilderParameters(trustAnchors, target)
        // With revocation off, a path is accepted without CRL or OCSP checks.
        params.isRevocationEnabled = false

        val intermediateStore = CertStore
                .getInstance(strings[7], CollectionCertStoreParameters(intermediateCerts))

        params.addCertStore(intermediateStore)

        val builder = CertPathBuilder.getInstance(strings[10])
        return builder.build(params) as PKIXCertPathBuilderResult
    }

    /**
     * The constructor is private, so instances come from here; each load call opens a new resource
     * stream.
     */
    companion object TrustRootLoader
    {
        private val strings: Array<String> =
                unpackStrings(0x44, intArrayOf(32, 13, 15, 25, 86, 50, 68), Triple("", 6, 10), Triple("", 18, 102))
        private val loaderStrings: Array<String> =
                unpackStrings(0xe, intArrayOf(110, 76, 110, 57, 2, 55, 14), Triple("", 20, 67))

        fun load(): CertChainVerifier
        {
            // getResourceAsStream returns null for a missing resource, and that case goes to
            // ErrorReporter.fail.
            val stream = CertChainVerifier::class.java.classLoader.getResourceAsStream(loaderStrings[1])
                    ?: ErrorReporter.fail(loaderStrings[0])

            return CertChainVerifier(stream)
        }
    }
}

// Decodes blocks of length-prefixed strings (data, first length, key); every character is XOR-ed with the key and a repeating table.
internal fun unpackStrings(singleCharMask: Int, table: IntArray, vararg blocks: Triple<String, Int, Int>): Array<String>
{
    val result = ArrayList<String>()
    for ((data, firstLength, key) in blocks)
    {
        // The first string's length comes from the Triple; each later length is the character code
        // just before that string.
        var length = firstLength
        var pos = 0
        while (true)
        {
            val chars = data.substring(pos, pos + length).toCharArray()
            if (chars.size < 2)
            {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            for (i in chars.indices)
            {
                // The mask for index i is key XOR table[i mod table size], so with a 7-entry
                // table, index 8 uses table[1].
                chars[i] = (chars[i].code xor (key xor table[i % table.size])).toChar()
            }
            // intern makes equal decoded strings share one pooled instance.
            result.add(String(chars).intern())
            pos += length
            // Reaching the end of the data ends this block; otherwise the next character is read
            // as a length and skipped.
            if (pos >= data.length)
            {
                break
            }
            length = data[pos].code
            pos++
        }
    }
    return result.toTypedArray()
}
