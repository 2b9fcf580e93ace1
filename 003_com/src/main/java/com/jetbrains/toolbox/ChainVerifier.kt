/*
 * Checks a binary input against one root certificate read from a stream at construction and, when
 * every check passes, returns bytes read out of the parsed input. validate parses the input, reads
 * its content and gathers the certificates of a store taken from it. Each listed entry then needs
 * a matching certificate, must pass a check built from that certificate, and must chain to the
 * root through PKIX path building. Any failure ends in an exception, so a returned value means
 * every entry passed. Message texts and JCA type names come from a string table the companion
 * fills once.
 */
package com.jetbrains.toolbox

import java.io.Closeable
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
import kotlin.b.sU
import kotlin.b.ti
import kotlin.rT
import kotlin.rW
import org.b.b.a.Rn
import org.b.c.Rx
import org.b.c.a.RJ
import org.b.c.a.Rv
import org.b.g.a.Tk
import org.b.i.b.Vk
import org.tinylog.a.W7

class ChainVerifier private constructor(trustedRootStream: InputStream) {
    /**
     * Receives the constructor's stream; rootCertificate reads from this on each access and casts
     * the result.
     */
    private val trustSource: rT = rW.a(RootCertificateLoader(trustedRootStream))
    private val rootCertificate: X509Certificate
        get() = this.trustSource.a() as X509Certificate

    fun validate(chainData: ByteArray): ByteArray {
        val provider = Tk()
        val chain: Rx

        try {
            // verificationFailed must never return normally, since chain is read after this block;
            // the cause is logged first.
            chain = Rx(provider, chainData)
        } catch (e: Throwable) {
            W7.i.c(e, strings[7] + e.message)
            verificationFailed(strings[14], e)
        }

        // Shadows the parameter: this content, not the input, is what validate returns; use closes
        // the stream even if reading fails.
        val chainData = (chain.d().b() as Closeable).use {
            Vk.b(it as InputStream)
        }

        val store = Rn().a(chain.b()).a()
        // These store certificates serve as the intermediates for every path built below.
        val jdkCerts = sU.j(store.getCertificates(null).map { it as X509Certificate })
        val rbcCa = SignatureAlgorithmFinder()

        // Zero-based entry position, appended to failure messages.
        var index: Int = 0
        val certs = sU.h(chain.a())
        if (certs.isEmpty()) {
            throw IllegalStateException(strings[13])
        } else {
            certs.forEach { cert ->
                val innerProvider = Rv()
                // Selects store certificates matching the entry; a null result aborts with this
                // entry's index.
                val innerCerts = sU.b(store.getCertificates(innerProvider.a(cert.a()) as CertSelector)) ?: throw IllegalStateException(strings[2] + index)
                val innerChain = RJ(provider)
                innerChain.a(rbcCa)
                // A failed check throws before any path building for this entry.
                if (!cert.b(innerChain.a(innerCerts as X509Certificate))) throw IllegalStateException(strings[15] + index)

                // Anchored only on the root; the built path is discarded, so only a thrown
                // exception matters here.
                this.buildPath(innerCerts, ti.a(rootCertificate), jdkCerts)
                ++index
            }

            return chainData
        }
    }

    /**
     * Finds a path from target to one of trustedCerts, drawing intermediates from the given set;
     * revocation is not checked and anchors carry no name constraints. Throws if no path exists.
     */
    private fun buildPath(target: X509Certificate, trustedCerts: Set<X509Certificate>, intermediateCerts: Set<X509Certificate>): PKIXCertPathBuilderResult {
        val selector = X509CertSelector()
        selector.setCertificate(target)
        val trustAnchors = sU.j(trustedCerts.map { TrustAnchor(it, null) })
        val parameters = PKIXBuilderParameters(trustAnchors, selector as CertSelector)
        parameters.setRevocationEnabled(false)
        parameters.addCertStore(CertStore.getInstance(strings[16], CollectionCertStoreParameters(intermediateCerts)))
        return CertPathBuilder.getInstance(strings[9]).build(parameters) as PKIXCertPathBuilderResult
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(17)
            // The second source fills slots starting where the first one stopped.
            val count = unpack("", 18, 37, result, 0)
            unpack("", 55, 120, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Splits the packed source into chunks, each further chunk prefixed by its length, and decodes every chunk
        private fun unpack(source: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                target[index++] = decode(seed, prepare(source.substring(position, position + length)))
                position += length
                if (position >= source.length) {
                    return index
                }
                length = source[position].code
                position++
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra xor before decode.
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        // Reverses the rotating xor applied to the stored characters
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 48
                    1 -> 44
                    2 -> 58
                    3 -> 7
                    4 -> 54
                    5 -> 5
                    else -> 90
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
