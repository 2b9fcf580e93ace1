/*
 * Checks a signed byte blob and returns its payload. verifyChain parses the input and reads the
 * payload. Then, for each signer, it finds that signer's certificate among those carried in the
 * data, checks the signature under an algorithm allowlist, and builds a PKIX path from that
 * certificate to one root certificate. Instances come only from load(), which opens a class-path
 * resource whose root is read lazily on the first signer check. Messages and names come from
 * string tables that each companion builds once when its class is initialized.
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

import org.b.a.t.RY
import org.b.b.a.Tr
import org.b.c.TB
import org.b.c.a.TN
import org.b.c.a.Tz
import org.b.g.U1
import org.b.g.UX
import org.b.g.a.Vk
import org.b.i.b.Xy
import org.tinylog.kotlin.Logger

class CertificateChainVerifier private constructor(trustedRootStream: InputStream) {
    /**
     * Reading the root from the stream is deferred to first use and then cached, so the stream
     * from load stays unread until verifyChain reaches its first signer.
     */
    private val rootCertificate = lazy(LazyTrustStore(trustedRootStream))

    private fun getRootCertificate(): X509Certificate = rootCertificate.value

    /**
     * Throws IllegalStateException on zero signers, on a signer with no matching certificate, or
     * on a failed signature check, and lets the path builder's exception through when no chain
     * exists; the payload is returned only after every signer passes.
     */
    fun verifyChain(data: ByteArray): ByteArray {
        val verifierFactory = Vk()
        val cmsData = try {
            TB(verifierFactory, data)
        } catch (e: Throwable) {
            Logger.c(e, "${strings[5]}${e.message}")
            throwWrapped(strings[11], e)
        }

        // The payload is read in full and its stream closed before any signer is checked.
        val payload = (cmsData.d().b() as InputStream).use { Xy.b(it) }
        val allCerts = Tr().a(cmsData.b()).a()
        // Duplicates collapse in the set; these serve as the candidate intermediates for path
        // building, with signer certificates included.
        val certificates = allCerts.getCertificates(null).map { it as X509Certificate }.toSet()

        val allowedAlgorithms = AllowedAlgorithms()
        val signers = cmsData.a().toList()
        check(signers.isNotEmpty()) { strings[2] }
        // Each signer's certificate is the first carried certificate selected from that signer's
        // identifier; error messages append the zero-based index, so a failure on the second
        // signer reports 1.
        signers.forEachIndexed { index, signerInfo ->
            val signer = allCerts.getCertificates(Tz().a(signerInfo.a())).firstOrNull()
                ?: error("${strings[6]}${index}")

            // The same allowedAlgorithms instance is passed to every signer's verifier.
            val certVerifier = TN(verifierFactory).apply { a(allowedAlgorithms) }
            check(signerInfo.b(certVerifier.a(signer as X509Certificate))) { "${strings[4]}${index}" }

            // The built path is discarded; only whether build returns without throwing matters.
            buildCertPath(signer, setOf(getRootCertificate()), certificates)
        }
        return payload
    }

    private fun buildCertPath(
        cert: X509Certificate,
        trustedRootCerts: Set<X509Certificate>,
        intermediateCerts: Set<X509Certificate>
    ): PKIXCertPathBuilderResult {
        val pathToTarget = X509CertSelector().apply { certificate = cert }
        val pkixParams = PKIXBuilderParameters(trustedRootCerts.map { TrustAnchor(it, null) }.toSet(), pathToTarget)
        // With revocation off, no CRL or OCSP lookups are made, so the result depends only on the
        // given certificates.
        pkixParams.isRevocationEnabled = false
        val intermediateStore = CertStore.getInstance(strings[16], CollectionCertStoreParameters(intermediateCerts))
        pkixParams.addCertStore(intermediateStore)

        // build throws CertPathBuilderException when no path from cert reaches a trust anchor.
        val builder = CertPathBuilder.getInstance(strings[13])
        return builder.build(pkixParams) as PKIXCertPathBuilderResult
    }

    companion object TrustStoreLoader {
        private val strings: Array<String> = decodeStrings()
        private val loaderStrings: Array<String> = decodeLoaderStrings()

        /**
         * The private constructor makes this the only way to get an instance.
         */
        fun load(): CertificateChainVerifier {
            return CertificateChainVerifier::class.java
                .classLoader
                .getResourceAsStream(loaderStrings[1])
                ?.let { CertificateChainVerifier(it) }
                ?: throwWrapped(loaderStrings[0])
        }

        // Decodes the encrypted string table of the verifier.
        private fun decodeStrings(): Array<String> {
            val table = Array(17) { "" }
            var index = 0
            // Segments are length-prefixed: the first length is passed in, and each later length
            // is the code of the char just before its segment. For a first length of 5, chars 0–4
            // fill one entry, char 5 gives the next length L, and chars 6 to 5+L fill the next.
            // index is shared, so the second call continues the table.
            fun decodeSegment(encoded: String, firstLength: Char, key: Int) {
                var length = firstLength.code
                var position = 0
                while (true) {
                    table[index++] = decode(key, unmask(encoded.substring(position, position + length)))
                    position += length
                    if (position >= encoded.length) break
                    length = encoded[position].code
                    position++
                }
            }
            decodeSegment("", '\u0005', 58)
            decodeSegment("", 'G', 53)
            return table
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // A one-char entry gets an extra xor with 0x66 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Char i is xored with key xor the mask for i % 7, so index 7 reuses the mask of
                // index 0.
                val mask = when (i % 7) {
                    0 -> 18
                    1 -> 98
                    2 -> 91
                    3 -> 24
                    4 -> 113
                    5 -> 118
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded entries share one instance.
            return String(chars).intern()
        }

        // Decodes the encrypted string table of the loader.
        private fun decodeLoaderStrings(): Array<String> {
            // Same segment layout as decodeStrings, but with one segment, a fixed key of 88 and
            // two entries.
            val table = Array(2) { "" }
            var index = 0
            val encoded = ""
            var length = '\u0014'.code
            var position = 0
            while (true) {
                table[index++] = decodeLoader(88, unmaskLoader(encoded.substring(position, position + length)))
                position += length
                if (position >= encoded.length) break
                length = encoded[position].code
                position++
            }
            return table
        }

        private fun unmaskLoader(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decodeLoader(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 20
                    1 -> 124
                    2 -> 104
                    3 -> 64
                    4 -> 97
                    5 -> 86
                    else -> 72
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/**
 * Rejects any algorithm name that does not start with one of six allowed prefixes, and otherwise
 * hands the name on to a UX instance.
 */
private class AllowedAlgorithms : U1 {
    /**
     * Here strings is this class's own ten-entry table, not the verifier's.
     */
    private val allowedNames = listOf(strings[3], strings[5], strings[1], strings[4], strings[0], strings[9])
    private val algorithmProvider = UX()

    override fun a(algName: String): RY {
        // The match is by prefix, so any longer name that begins with an allowed entry also
        // passes.
        check(allowedNames.any { algName.startsWith(it) }) {
            "${strings[2]}$algName${strings[7]}"
        }
        return algorithmProvider.a(algName)
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the encrypted string table.
        private fun decodeStrings(): Array<String> {
            val table = Array(10) { "" }
            var index = 0
            fun decodeSegment(encoded: String, firstLength: Char, key: Int) {
                var length = firstLength.code
                var position = 0
                while (true) {
                    table[index++] = decode(key, unmask(encoded.substring(position, position + length)))
                    position += length
                    if (position >= encoded.length) break
                    length = encoded[position].code
                    position++
                }
            }
            // The two segments share index and fill the ten entries in order.
            decodeSegment("", '\b', 79)
            decodeSegment("", '\u0015', 102)
            return table
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // A one-char entry gets an extra xor with 0x44 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 105
                    1 -> 120
                    2 -> 23
                    3 -> 13
                    4 -> 79
                    5 -> 57
                    else -> 68
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
