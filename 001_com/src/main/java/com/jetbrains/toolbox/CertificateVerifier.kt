/*
 * Verifies signed data against one trusted root certificate loaded from a classpath resource.
 * loadVerifier opens the resource and hands the stream to the private constructor, which reads it
 * only through the lazy certificate. verify wraps the input with RQ, pulls out the content bytes
 * and the enclosed certificates, then checks every entry from raw.a() against its matching
 * certificate and builds a PKIX path from that certificate to the root. The companion's string
 * tables are filled at class initialisation and supply messages, the resource name and algorithm
 * names.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertSelector
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate

import org.b.b.a.RG
import org.b.c.RQ
import org.b.c.a.R2
import org.b.c.a.RO
import org.b.g.a.Tz
import org.b.i.b.VN
import org.tinylog.kotlin.Logger

class CertificateVerifier private constructor(trustedRootStream: InputStream) {
    /**
     * lazy runs TrustedRootSupplier at most once, on the first read of certificate; later reads
     * reuse the cached value.
     */
    private val lazyCertificate = lazy(TrustedRootSupplier(trustedRootStream))

    /**
     * The cast runs on every access, so a supplied value that is not an X509Certificate throws
     * ClassCastException here.
     */
    private val certificate: X509Certificate
        get() = lazyCertificate.value as X509Certificate

    fun verify(data: ByteArray): ByteArray {
        val digestProvider = Tz()
        val raw: RQ
        // raw is a val used later, so this compiles only because ErrorThrower.throwWithCause never
        // returns; the original failure is logged and passed on as the cause.
        try {
            raw = RQ(digestProvider, data)
        } catch (e: Throwable) {
            Logger.c(e, strings[10] + e.message)
            ErrorThrower.throwWithCause(strings[5], e)
        }

        val message = raw.d()
        // use closes the stream even if VN.b throws; these bytes are returned only after every
        // signature passes.
        val bytes: ByteArray = message.b().use { stream -> VN.b(stream) }
        val includes = RG().a(raw.b()).a()
        val jch = includes.getCertificates(null)
        // Every certificate returned for a null selector is offered to path building as an
        // intermediate; duplicates collapse in the Set.
        val intermediateCerts = jch.map { it as X509Certificate }.toSet()
        val cv = AlgorithmRegistry()
        val signatures = raw.a().toList()

        // Rejecting an empty list means a normal return always implies at least one checked
        // signature.
        if (signatures.isEmpty()) {
            throw IllegalStateException(strings[4])
        }
        // i serves only as the entry position appended to failure messages.
        var i = 0
        for (signature in signatures) {
            val signatureSubject = RO()
                    .a(signature.a()) as CertSelector

            // Only the first certificate matching the selector from signature.a() is used; no
            // match fails with the entry's index.
            val signingCert = includes.getCertificates(signatureSubject).firstOrNull()
                            ?: throw IllegalStateException(strings[16] + i)
            val verifierProvider = R2(digestProvider).apply { a(cv) }.a(signingCert as X509Certificate)

            // The signature check precedes path building, and the first failing entry aborts the
            // whole call.
            if (!signature.b(verifierProvider)) throw IllegalStateException(strings[7] + i)
            // The PKIX result is discarded; getting past this call means build did not throw, so a
            // path to the root exists.
            buildPath(
                    certificate = signingCert,
                    trustedRootCerts = setOf(certificate),
                    intermediateCerts = intermediateCerts
            )
            i++
        }
        return bytes
    }

    @Suppress("SameParameterValue")
    private fun buildPath(certificate: X509Certificate,
                          trustedRootCerts: Set<X509Certificate>,
                          intermediateCerts: Set<X509Certificate>): PKIXCertPathBuilderResult {
        val selector = X509CertSelector()
        selector.certificate = certificate

        val trustAnchors = trustedRootCerts.map { TrustAnchor(it, null) }.toSet()
        val pkixParams = PKIXBuilderParameters(trustAnchors, selector)
        // With revocation off, a path succeeds without consulting any revocation source.
        pkixParams.isRevocationEnabled = false
        val intermediateStore = CertStore.getInstance(strings[12], CollectionCertStoreParameters(intermediateCerts))
        pkixParams.addCertStore(intermediateStore)

        // build throws CertPathBuilderException when no path reaches an anchor.
        val result = CertPathBuilder.getInstance(strings[0]).build(pkixParams)
        return result as PKIXCertPathBuilderResult
    }

    companion object CertificateVerifierLoader {
        // Encoded string tables, decoded once when the class is initialised.
        private val strings: Array<String> = decodeStrings()
        private val loaderStrings: Array<String> = decodeLoaderStrings()

        /**
         * A missing resource ends in ErrorThrower with loaderStrings[0] instead of returning null.
         */
        fun loadVerifier(): CertificateVerifier {
            val stream: InputStream? = CertificateVerifier::class.java.classLoader
                    .getResourceAsStream(loaderStrings[1])
            return if (stream != null)
                CertificateVerifier(stream)
            else {
                ErrorThrower.throwWithCause(loaderStrings[0])
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Chunks are length-prefixed: the character after each chunk gives the next chunk's
            // length. The first segment decodes with key 14, the second with key 26, and all 17
            // slots must be filled before the cast.
            val result = arrayOfNulls<String>(17)
            var i = 0
            var s = ""
            var length = "".length
            var chunkLength = '\u0004'
            var offset = -1
            outer@ while (true) {
                var key = 14
                offset++
                var chunk = s.substring(offset, offset + chunkLength.code)
                var state = -1
                while (true) {
                    val decoded = decodeChars(key, prepareChars(chunk))
                    result[i++] = decoded
                    offset += chunkLength.code
                    if (state == 0) {
                        if (offset >= length) {
                            break@outer
                        }
                        chunkLength = s[offset]
                    } else {
                        if (offset < length) {
                            chunkLength = s[offset]
                            continue@outer
                        }
                        // Second encoded segment, decoded with another key
                        s = ""
                        length = "".length
                        chunkLength = 'G'
                        offset = -1
                    }
                    key = 26
                    offset++
                    chunk = s.substring(offset, offset + chunkLength.code)
                    state = 0
                }
            }
            return result as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x23 before the common mask.
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            var index = 0
            while (index < chars.size) {
                val mask = when (index % 7) {
                    0 -> 31
                    1 -> 107
                    2 -> 12
                    3 -> 107
                    4 -> 117
                    5 -> 9
                    else -> 35
                }
                // Each character is XORed with key xor a mask picked by index % 7; key 14 at index
                // 8 uses mask 107, giving 14 xor 107 = 101.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }

        @Suppress("UNCHECKED_CAST")
        private fun decodeLoaderStrings(): Array<String> {
            // Same chunk scheme as decodeStrings, but one segment, key 72 and two slots.
            val result = arrayOfNulls<String>(2)
            var i = 0
            val s = ""
            val length = "".length
            var chunkLength = '\u0014'
            var offset = -1
            while (true) {
                offset++
                result[i++] = decodeLoaderChars(72, prepareLoaderChars(s.substring(offset, offset + chunkLength.code)))
                offset += chunkLength.code
                if (offset >= length) {
                    break
                }
                chunkLength = s[offset]
            }
            return result as Array<String>
        }

        private fun prepareLoaderChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decodeLoaderChars(key: Int, chars: CharArray): String {
            var index = 0
            while (index < chars.size) {
                val mask = when (index % 7) {
                    0 -> 23
                    1 -> 11
                    2 -> 22
                    3 -> 80
                    4 -> 74
                    5 -> 18
                    else -> 94
                }
                // With key 72, index 0 uses 72 xor 23 = 95.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
            return String(chars).intern()
        }
    }
}
