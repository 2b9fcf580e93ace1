/*
 * Converts X509 certificates to and from PEM text with Bouncy Castle. Loading parses one PEM
 * object, converts it to a JCA certificate and checks its validity dates. Parse and convert
 * failures become IllegalArgumentException, while certificates outside their validity period are
 * dropped as null.
 */
package com.jetbrains.tbe.config.machine

import java.io.StringReader
import java.io.StringWriter
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import kotlin.text.take
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

object TbeMachineConfigCertificates {

  /**
   * The PEM writer is closed first so its buffered output reaches the StringWriter before
   * toString.
   */
  fun saveCertificatePem(certificate: X509Certificate): String {
    return StringWriter().use { sw ->
      JcaPEMWriter(sw).use { pw ->
        pw.writeObject(certificate)
      }
      sw.toString()
    }
  }

  /**
   * The index is used only in error messages, and only the first PEM object in the string is read.
   */
  fun loadCertificate(index: Int, pem: String): X509Certificate? {
    val holder: X509CertificateHolder = try {
      // The cast fails when the string holds no PEM object or holds a different object type. The
      // error shows at most 40 characters of the input.
      PEMParser(StringReader(pem)).readObject() as X509CertificateHolder
    }
    catch (t: Exception) {
      throw IllegalArgumentException(
        "Failed to parse certificate block at index $index. ${t.message}. " +
        "PEM encoded certificate is expected, but was: ${pem.take(40)}",
        t)
    }

    val cert: X509Certificate = try {
      JcaX509CertificateConverter().getCertificate(holder)
    }
    catch (t: Exception) {
      throw IllegalArgumentException("Failed to load certificate at index $index. ${t.message}", t)
    }

    try {
      // Expired and not yet valid certificates are skipped (null is returned),
      // any other validation failure is rethrown.
      cert.checkValidity()
    }
    catch (ignore: CertificateExpiredException) {
      return null
    }
    catch (ignore: CertificateNotYetValidException) {
      return null
    }
    catch (t: Exception) {
      // Any other validity error is wrapped in an IllegalArgumentException.
      throw IllegalArgumentException("Certificate is no longer valid at index $index. ${t.message}", t)
    }

    return cert
  }
}
