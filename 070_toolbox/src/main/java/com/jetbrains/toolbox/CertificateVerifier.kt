/*
 * Checks signed data against a trusted root certificate bundled as a class-path resource and
 * returns the embedded content once every signer passes. load builds the verifier from that
 * resource, and verify parses the input, collects the certificates it carries and checks each
 * signer in turn. A signer passes only if its signature verifies with its own certificate and that
 * certificate chains to the root through PKIX path building. AlgorithmResolver limits which
 * algorithm names signature checking may use.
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

import org.b.a.t.Qe
import org.b.b.a.RI
import org.b.c.RS
import org.b.c.a.R4
import org.b.c.a.RQ
import org.b.g.Td
import org.b.g.Th
import org.b.g.a.TB
import org.b.i.b.VP
import org.tinylog.kotlin.Logger

internal class CertificateVerifier private constructor(trustedRootStream: InputStream) {

    /**
     * Lazy, so the root stream is parsed only when certificate is first read, which is the first
     * successful signer check; after that the same certificate is reused.
     */
    private val certificateSource = lazy {
        CertificateFactory.getInstance("X.509").generateCertificate(trustedRootStream) as X509Certificate
    }
    private val certificate: X509Certificate
        get() = certificateSource.value

    /**
     * Returns the content only if no step throws; any failed signer aborts the call, so callers
     * never see partly checked data.
     */
    fun verify(data: ByteArray): ByteArray {
        val digestProvider = TB()
        val signedData: RS

        try {
            signedData = RS(digestProvider, data)
        } catch (e: Throwable) {
            // Parse failures of any Throwable are logged with their message, then passed to
            // failWith with the original cause.
            Logger.c(e, s[13] + e.message.toString())
            failWith(s[12], e)
        }

        val singleContent = signedData.d()
        // The content is read into a byte array before any signer is checked, but it is returned
        // only after all checks pass.
        val plainData = singleContent.b().use { VP.b(it) }
        val store = RI()
                .a(signedData.b())
                .a()

        // Every certificate carried in the data, without filtering, becomes the intermediate pool
        // for path building.
        val all = store.getCertificates(null).map { certHolder ->
            certHolder as X509Certificate
        }.toSet()

        var algorithmFinder = AlgorithmResolver()
        // Every signer has to verify and chain up to the trusted root
        signedData.a().toList()
                .let {
                    // Data with zero signers is rejected rather than accepted as unsigned.
                    if (it.none()) {
                        throw IllegalStateException(s[4])
                    } else {
                        it.withIndex()
                    }
                }
                .forEach {
                    val selector = RQ().a(it.value.a())
                    val certificates = store.getCertificates(selector)
                    // The index goes into the message, so a missing certificate for the third
                    // signer ends with s[2] followed by "2".
                    val middleCert = certificates.firstOrNull()
                            ?: throw IllegalStateException(s[2] + it.index)

                    val verifier = R4(digestProvider).apply { a(algorithmFinder) }.a(middleCert as X509Certificate)
                    if (!it.value.b(verifier)) {
                        throw IllegalStateException(s[0] + it.index)
                    } else {
                        // The built path is discarded; a failed build throws from CertPathBuilder
                        // and ends verification.
                        buildCertPath(middleCert, setOf(certificate), all)
                    }
                }

        return plainData
    }

    private fun buildCertPath(cert: X509Certificate,
                              trustedRootCerts: Set<X509Certificate>,
                              intermediateCerts: Set<X509Certificate>): PKIXCertPathBuilderResult {
        // Pins the path end to exactly this certificate, so the builder cannot choose another cert
        // with the same subject.
        val targetConstraints = X509CertSelector().apply { certificate = cert }

        val trustAnchors = trustedRootCerts.map {
            TrustAnchor(it, null)
        }.toSet()

        val builderParams = PKIXBuilderParameters(trustAnchors, targetConstraints).apply {
            // Revocation is not checked, so only the signatures and the chain structure decide the
            // result.
            isRevocationEnabled = false
            addCertStore(CertStore.getInstance(s[7], CollectionCertStoreParameters(intermediateCerts)))
        }

        return CertPathBuilder.getInstance(s[3]).build(builderParams) as PKIXCertPathBuilderResult
    }

    companion object CertificateVerifierLoader {

        /**
         * Reads the root from the class loader; when the resource is absent the call goes to
         * failWith.
         */
        fun load(): CertificateVerifier = CertificateVerifier::class.java.classLoader.getResourceAsStream(loaderStrings[1])
                ?.let { CertificateVerifier(it) }
                ?: failWith(loaderStrings[0])

        private val s = arrayOf(
                ")0!,g!,t]'z`!7dv'~`!'~\'",
                "><4'g!je",
                ";%(/~!?/nk+Bz",
                "\$537u/{ejq",
                "+\$!#4cdd*|",
                ";%(/~!?/nk+B",
                "\"u9\"<?*< \",'!",
                ";()\$Uw`#9(dw 'd.t",
                "=\" 2t\"Xf\$z<\"1sd",
                ")0!,g!,t\"+v`v'<bjwqn~jrfju",
                "\'&~*<awd~%<4a}6m./M`d6|4-Y",
                "?61~{lX`f}Lfd6pIekHnxY",
                "17cdd*|j?)4;.Uw`#9(dw 'd.t2#>7t:W7&?a c\$z!y",
                "(>\" A`57~zn,~)rg:##'%\"9\$(q`gk",
                "j?)4;.j+0+/"
        )

        private val loaderStrings = arrayOf(
                ";~~>l7kf\"grt;`",
                "t_1(!?Ynk7w|7+~{{,%s0;.}\"2t=w}-58(8./("
        )
    }
}

private class AlgorithmResolver : Th {
    private val algorithmNames = listOf(s[0], s[4], s[9], s[3], s[7], s[8])

    private val provider = Td()

    override fun a(algName: String): Qe {
        // Prefix matching accepts any name beginning with a listed entry, and all other names
        // throw before the provider is asked.
        if (algorithmNames.none { algName.startsWith(it) }) {
            throw IllegalStateException(s[2] + algName + s[5])
        }

        return provider.a(algName)
    }

    companion object {
        private val s = arrayOf(
                "\"{\'7-0<d9",
                "-%}\$d\" z6\"",
                "\$&=\".&&!+i7(,3!,%1-+*(",
                "2\$ \$z<\"",
                "<3!.7",
                "2,,7&5",
                "//.5<2 0k\$#?",
                "&',,\$u\":\$#u*+>6-& \$%u>6:%~x",
                "2,,7&5&%,5-4",
                "&',,\$u\":\$#u*+>6-& \$%u"
        )
    }
}
