/*
 * Checks signed data and returns its embedded content bytes. The input is parsed and its content
 * is read out. Each signer is then checked against its certificate from the embedded store. A PKIX
 * path is built from that certificate to the root certificate taken from the constructor's stream.
 * Any failure ends in an exception, so a normal return means every signer passed both its check
 * and its path build. Instances come only from the companion's loadVerifier, which opens the root
 * certificate from a class path resource, and the companion's two initializers first decode its
 * string tables.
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

import kotlin.b.pM
import kotlin.b.qb
import kotlin.oJ
import kotlin.oM

import org.b.b.a.RG
import org.b.c.RQ
import org.b.c.a.R2
import org.b.c.a.RO
import org.b.g.a.Tz
import org.b.i.b.VN
import org.tinylog.kotlin.Logger

/**
 * Verifies signed data against a chain of certificates that ends at a trusted root certificate.
 *
 * @param trustedRootStream the stream of the trusted root certificate (the chain of trust must end at this one)
 */
class SignatureVerifier private constructor(trustedRootStream: InputStream) {
  private val rootHolder: oJ<*> = oM.a(xx(trustedRootStream))

  /**
   * The certificate that is trusted and is used as the root of our chain validation
   */
  private val rootCertificate: X509Certificate
    get() {
      // The value is cast to X509Certificate on every read, so a value of a different type throws
      // ClassCastException.
      return rootHolder.a() as X509Certificate
    }

  /**
   * Verify message signature and get the message raw bytes without the signature
   *
   * @param data the original data with the signature inside
   * @return the original data without the signature
   */
  fun verifySignature(data: ByteArray): ByteArray {
    val digestProvider = Tz()
    val cmsSignedData: RQ
    try {
      cmsSignedData = RQ(digestProvider, data)
    }
    catch (e: Throwable) {
      // report must return Nothing because cmsSignedData is read later, so a parse failure never
      // reaches the steps below.
      Logger.c(e, strings[0] + e.message)
      report(strings[6], e)
    }

    val signedContent = cmsSignedData.d()

    // use closes the content stream after reading, even when reading throws.
    val bytes = signedContent.b().use {
      VN.b(it)
    }

    val certStore = RG().a(cmsSignedData.b()).a()

    // A null selector makes CertStore return all its certificates, and all of them become the
    // intermediates offered to path building.
    val certificates = pM.j(certStore.getCertificates(null).map { certificate ->
      certificate as X509Certificate
    })

    val algorithmResolver = AlgorithmResolver()

    val signers = cmsSignedData.a()

    val signerIds = pM.h(signers)
    // Without this check an input with no signers would skip every loop step and be returned as
    // verified.
    if (signerIds.isEmpty()) {
      throw IllegalStateException(strings[4])
    }

    signerIds.forEachIndexed { i, signer ->
      val signerSelector = RO().a(signer.a())
      // A signer with no matching certificate in the store throws, with the zero-based signer
      // index appended to the message.
      val signerCertificate = pM.b(certStore.getCertificates(signerSelector)) ?: throw IllegalStateException(strings[12] + i)

      val signerInformationVerifier = R2(digestProvider)
      signerInformationVerifier.a(algorithmResolver)

      if (!signer.b(signerInformationVerifier.a(signerCertificate as X509Certificate))) {
        throw IllegalStateException(strings[14] + i)
      }

      // Only the root certificate is a trust anchor; the built path is discarded, since success is
      // shown by build not throwing.
      buildCertPath(signerCertificate, qb.a(rootCertificate), certificates)
    }

    return bytes
  }

  private fun buildCertPath(cert: X509Certificate, trustedRootCerts: Set<X509Certificate>, intermediateCerts: Set<X509Certificate>): PKIXCertPathBuilderResult {
    // The selector pins the path's target to exactly this certificate.
    val certSelector = X509CertSelector().also {
      it.setCertificate(cert)
    }

    val trustedRootCertsSet = pM
      .j(trustedRootCerts.map { TrustAnchor(it, null) })

    val pkixParams = PKIXBuilderParameters(trustedRootCertsSet, certSelector).also {
      // Revocation checking is switched off, so the builder consults no revocation data.
      it.isRevocationEnabled = false
      it.addCertStore(CertStore.getInstance(strings[9], CollectionCertStoreParameters(intermediateCerts)))
    }

    val certPathBuilder = CertPathBuilder.getInstance(strings[3])

    // build throws CertPathBuilderException when no path to an anchor can be found from the given
    // stores.
    return certPathBuilder.build(pkixParams) as PKIXCertPathBuilderResult
  }

  /**
   * Creates [SignatureVerifier] instances from the trusted root certificate bundled as a class path resource.
   */
  companion object VerifierLoader {
    private val strings: Array<String>
    private val loaderStrings: Array<String>

    /**
     * Seventeen entries are decoded in two blocks: the first uses key 36 and starts from a length
     * of 48 ('0'), and the second uses key 39 and starts from 50 ('2').
     */
    init {
      // the encoded table holds two blocks of length-prefixed entries
      val decoded = arrayOfNulls<String>(17)
      var count = 0
      var encoded = ""
      var length = encoded.length
      var entryLength = '0'.code
      var key = 36
      var index = -1
      var secondBlock = false
      while (true) {
        index++
        decoded[count++] = decodeString(key, decodeChars(encoded.substring(index, index + entryLength)))
        index += entryLength
        if (index < length) {
          entryLength = encoded[index].code
        }
        else if (!secondBlock) {
          encoded = ""
          length = encoded.length
          entryLength = '2'.code
          key = 39
          index = -1
          secondBlock = true
        }
        else {
          break
        }
      }
      strings = decoded as Array<String>
    }

    /**
     * This single-block table of two entries uses key 31; init blocks run in order, so strings is
     * ready before loaderStrings.
     */
    init {
      val decoded = arrayOfNulls<String>(2)
      var count = 0
      val encoded = ""
      val length = encoded.length
      var entryLength = '\u000b'.code
      var index = -1
      while (true) {
        index++
        decoded[count++] = decodeLoaderString(31, decodeLoaderChars(encoded.substring(index, index + entryLength)))
        index += entryLength
        if (index >= length) {
          break
        }
        entryLength = encoded[index].code
      }
      loaderStrings = decoded as Array<String>
    }

    /**
     * @return the created verifier
     */
    fun loadVerifier(): SignatureVerifier {
      val trustedRootCertificateStream: InputStream? =
        SignatureVerifier::class.java.classLoader.getResourceAsStream(
          loaderStrings[0])
      // A missing resource makes the class loader return null, which report turns into an
      // exception instead of a verifier.
      if (trustedRootCertificateStream != null) {
        return SignatureVerifier(trustedRootCertificateStream)
      }
      else {
        report(loaderStrings[1])
      }
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Single-char entries get an extra XOR with 0x58 before the position masks in decodeString.
      if (chars.size < 2) {
        chars[0] = ((chars[0].code).xor(0x58)).toChar()
      }
      return chars
    }

    private fun decodeString(i: Int, chars: CharArray): String {
      val length = chars.size
      var s = 0
      while (length > s) {
        val mask = when (s % 7) {
          0 -> 3
          1 -> 93
          2 -> 10
          3 -> 19
          4 -> 65
          5 -> 10
          else -> 88
        }
        chars[s] = ((chars[s].code).xor(i.xor(mask))).toChar()
        s++
      }
      return String(chars).intern()
    }

    private fun decodeLoaderChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = ((chars[0].code).xor(0x38)).toChar()
      }
      return chars
    }

    private fun decodeLoaderString(i: Int, chars: CharArray): String {
      val length = chars.size
      var s = 0
      while (length > s) {
        val mask = when (s % 7) {
          0 -> 126
          1 -> 107
          2 -> 94
          3 -> 114
          4 -> 38
          5 -> 82
          else -> 56
        }
        chars[s] = ((chars[s].code).xor(i.xor(mask))).toChar()
        s++
      }
      return String(chars).intern()
    }
  }

}
