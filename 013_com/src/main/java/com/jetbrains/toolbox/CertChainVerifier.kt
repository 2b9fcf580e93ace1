/*
 * Verifies signed content against one trusted root certificate and returns the embedded content
 * bytes. The root is parsed lazily from the stream given to the private constructor. verify parses
 * the input and copies out the content, then collects the embedded certificates. For each signer
 * it finds that signer's certificate, checks its signature and builds a PKIX path from it to the
 * root through those certificates. Each failing check raises an exception instead of returning.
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

import org.Za.Zb.Zb.ZkD
import org.Za.Zf.Za.ZHa
import org.Za.Zf.Za.Zba
import org.Za.Zf.ZjV
import org.Za.Zg.Zb.ZBc
import org.Za.Zi.Za.ZrT
import org.tinylog.Za.ZVk

class CertChainVerifier private constructor(`in`: InputStream) {

    /**
     * The certificate is parsed on first access, so the stream must still be readable then; later
     * calls reuse the result.
     */
    private val rootCertificate: X509Certificate by lazy {
        CertificateFactory.getInstance("X.509").generateCertificate(`in`) as X509Certificate
    }

    fun verify(inContent: ByteArray): ByteArray {
        val securityProvider = ZBc()
        // A parse failure is logged with its message and then handed to ThrowUtils.throwWrapped.
        val manifest = try {
            ZjV(securityProvider, inContent)
        } catch (e: Throwable) {
            ZVk.Za(e, strings[4] + e.message)
            ThrowUtils.throwWrapped(strings[16], e)
        }

        // use closes the content stream even if reading it fails; these bytes are what verify
        // returns.
        val content = manifest.Zd().Zb().use { contentStream ->
            ZrT.Zb(contentStream)
        }

        val signatureBlocks = manifest.Zc()
        val certStore = ZkD()
                .Za(signatureBlocks)
                .Za()

        // Passing null selects every certificate in the store, and the whole set serves as
        // untrusted intermediates when each path is built.
        val embeddedCertificates = certStore.getCertificates(null).map { it as X509Certificate }.toSet()
        val algorithmFinder = AlgorithmFinder()
        val signers = manifest.Zb().toList()
        // Input with no signers is rejected rather than passing with nothing checked.
        if (signers.isEmpty()) {
            error(strings[1])
        }

        // Every signer must be found in the embedded certificates, verify its signature
        // and chain up to the trusted root.
        var index = 0
        for (signer in signers) {
            // The lookup uses a selector built from signer.Zg(). With no match the error message
            // ends in the signer's zero-based index.
            val signerCertificate = certStore.getCertificates(
                ZHa()
                    .Za(signer.Zg()))
                .firstOrNull() ?: error("${strings[0]}$index")

            // A fresh builder is made for each signer, sharing one provider and one algorithm
            // finder.
            val verifierBuilder = Zba(securityProvider).apply { Za(algorithmFinder) }
            if (!signer.Zb(
                    verifierBuilder
                        .Za(signerCertificate as X509Certificate))) {

                error("${strings[15]}$index")
            }

            // The result is discarded: CertPathBuilder.build throws when no path exists, so
            // reaching the next line means this signer chains to the root.
            buildCertPath(
                signerCertificate as X509Certificate,
                setOf(rootCertificate),
                embeddedCertificates)

            index++
        }

        return content
    }

    private fun buildCertPath(targetCert: X509Certificate,
        trustedCerts: Set<X509Certificate>,
        untrustedCerts: Set<X509Certificate>
    ): PKIXCertPathBuilderResult {

        val cs = X509CertSelector().apply { certificate = targetCert }
        val trustAnchors = trustedCerts.map { TrustAnchor(it, null) }.toSet()

        val params = PKIXBuilderParameters(trustAnchors, cs).apply {
            // Revocation is not consulted, so the path depends only on the anchors and the
            // supplied certificates.
            isRevocationEnabled = false
            addCertStore(
                CertStore.getInstance(
                    strings[7],
                    CollectionCertStoreParameters(untrustedCerts)))
        }

        val pathBuilder = CertPathBuilder.getInstance(strings[5])
        return pathBuilder.build(params) as PKIXCertPathBuilderResult
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the class's encoded string table, stored as two blocks of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var chunkLength = 'F'.code
            var key = 109
            var pos = -1
            var lastBlock = false
            // Uses the same chunk walk as the table in AlgorithmValue, but with 17 entries, first
            // chunk lengths 'F' and '7', and keys 109 and 70.
            while (true) {
                pos++
                decoded[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < data.length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                lastBlock = true
                data = ""
                chunkLength = '7'.code
                key = 70
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 65
                    1 -> 112
                    2 -> 107
                    3 -> 95
                    4 -> 107
                    5 -> 81
                    else -> 10
                }
                // For key 109 at index 0 the combined mask is 109 xor 65 = 44.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
