/*
 * Checks signed content against one trusted root certificate read from a classpath resource and
 * returns the payload bytes carried inside it. openTrustStore opens the resource and builds the
 * verifier. verify parses the content, reads out the payload and the embedded certificates, and
 * then walks every entry of signedContent.a(). For each entry it picks the matching embedded
 * certificate, checks the entry against it with a TrustedNameResolver plugged in, and builds a
 * PKIX path from that certificate to the root. Each failed step throws, so a returned array means
 * every entry passed both checks.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.Certificate
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate

import org.b.b.a.Ro
import org.b.c.Ry
import org.b.c.a.RK
import org.b.c.a.Rw
import org.b.g.S0
import org.b.g.a.Tl
import org.b.i.b.Vl
import org.tinylog.a.W8

class CertificateVerifier private constructor(
    trustedRootStream: InputStream
) {

    /**
     * lazy defers reading the stream until trustedCertificate is first used, which is the first
     * path check inside verify, not construction.
     */
    private val trustStore = lazy(CertificateReader(trustedRootStream))
    private val trustedCertificate: X509Certificate
        get() = trustStore.value as X509Certificate

    fun verify(content: ByteArray): ByteArray {
        val parser: S0 = Tl()
        // The catch block supplies the value of signedContent, so throwWrapped must end by
        // throwing; any parse failure is logged first.
        val signedContent: Ry = try {
            Ry(parser, content)
        } catch (e: Throwable) {
            W8.c(e, strings[4] + e.message)
            strings[9].throwWrapped(e)
        }

        // The payload is read fully and its stream closed before any check runs; the bytes are
        // returned only after the loop succeeds.
        val blobs = (signedContent.d().b() as InputStream).use { Vl.b(it) }

        val certStore = Ro().a(signedContent.b()).a()

        // A null selector takes every embedded certificate; these become the intermediates offered
        // to each path build.
        val certs = certStore.getCertificates(null).map { it as X509Certificate }.toSet()
        val fileNameResolver = TrustedNameResolver()

        val requirements = signedContent.a().toList()
        // Without this guard an empty list would skip the loop and return unchecked bytes.
        if (requirements.isEmpty()) error(strings[2])

        requirements.forEachIndexed { i, rh ->
            val selector = Rw().a(rh.a())

            // Only the first match is used; with no match the error message ends in the entry
            // index, e.g. 0 for the first entry.
            val signature: Certificate = certStore.getCertificates(selector).firstOrNull()
                ?: error(strings[11] + i)

            val verifier = RK(parser).apply {
                a(fileNameResolver)
            }.a(signature as X509Certificate)

            val verificationSuccessful = rh.b(verifier)
            check(verificationSuccessful) { strings[6] + i }

            // The result is discarded, since only the thrown exception on failure matters; every
            // entry must chain to the single root.
            buildCertPath(signature, setOf(trustedCertificate), certs)
        }
        return blobs
    }

    /**
     * Returns the built path or lets CertPathBuilderException propagate when no chain from
     * certificate to an anchor exists.
     */
    private fun buildCertPath(certificate: X509Certificate, anchors: Set<X509Certificate>, intermediates: Set<X509Certificate>): PKIXCertPathBuilderResult {
        val target = X509CertSelector().apply { this.certificate = certificate }

        PKIXBuilderParameters(anchors.map { TrustAnchor(it, null) }.toSet(), target).apply {
            // No revocation data is consulted, so only chaining and the builder's default checks
            // apply.
            isRevocationEnabled = false
            addCertStore(CertStore.getInstance(strings[7], CollectionCertStoreParameters(intermediates)))
        }.let { parameters ->
            return CertPathBuilder.getInstance(strings[3]).build(parameters) as PKIXCertPathBuilderResult
        }
    }

    companion object TrustStoreLoader {

        @Suppress("UNCHECKED_CAST")
        private val strings = arrayOfNulls<String>(17).also { table ->
            val next = unpack(table, 0, "", 'G', 44, 0x62, intArrayOf(39, 107, 54, 29, 33, 114, 98))
            unpack(table, next, "", '2', 56, 0x62, intArrayOf(39, 107, 54, 29, 33, 114, 98))
        } as Array<String>

        @Suppress("UNCHECKED_CAST")
        private val loaderStrings = arrayOfNulls<String>(2).also { table ->
            unpack(table, 0, "", '\u0014', 49, 0x29, intArrayOf(70, 29, 87, 6, 116, 64, 41))
        } as Array<String>

        fun openTrustStore(): CertificateVerifier {
            return CertificateVerifier::class.java.classLoader.getResourceAsStream(loaderStrings[1])?.let {
                CertificateVerifier(it)
            } ?: loaderStrings[0].throwWrapped()
        }

        // Decodes the length-prefixed segments of data into table from start on; returns the next free slot.
        private fun unpack(table: Array<String?>, start: Int, data: String, firstLength: Char, key: Int, mask: Int, pads: IntArray): Int {
            var index = start
            // firstLength gives the first segment's size; each later size is the char just before
            // its segment.
            var length = firstLength.code
            var offset = -1
            while (true) {
                // Trace with length 3: offset -1 becomes 0, chars 0..2 decode, offset moves to 3,
                // data[3] is the next length, and the next pass starts at 4.
                offset++
                val chars = data.substring(offset, offset + length).toCharArray()
                if (chars.size < 2) {
                    // Only one-char segments get this extra mask step before the common XOR.
                    chars[0] = (chars[0].code xor mask).toChar()
                }
                for (i in chars.indices) {
                    // The pad cycles every 7 chars, so char 7 reuses pads[0].
                    chars[i] = (chars[i].code xor (key xor pads[i % 7])).toChar()
                }
                table[index++] = String(chars).intern()
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
            }
        }
    }
}
