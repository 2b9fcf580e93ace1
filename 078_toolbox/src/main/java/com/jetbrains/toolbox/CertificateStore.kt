/*
 * Builds the TLS socket factory and trust manager from a key store file whose path and password
 * come from the settings state, and rebuilds them on creation and on every state change.
 * Certificates passed to addCertificate are held under a generated alias and announced to
 * listeners of certificates. removeCertificate then either writes the held certificate into the
 * key store file and rebuilds, or records its fingerprint so later addCertificate calls ignore it.
 * The log strings come from a table decoded once in the companion.
 */
package com.jetbrains.toolbox

import c.J4
import c.b.M3
import c.b.a.M8
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.text.B3
import kotlin.text.StringsKt
import org.tinylog.a.W7

/**
 * Keeps the TLS trust configuration built from the configured trust store file, tracks certificates
 * offered for trust and lets them be stored permanently or rejected by fingerprint.
 */
class CertificateStore(private val storage: SettingsStore2) {
  /**
   * Null until reloadTrustStore first succeeds; a failed rebuild keeps the previous value.
   */
  private var sslHolder: SslSocketConfig? = null
  /**
   * Certificates from addCertificate keyed by alias; a repeated alias overwrites the earlier
   * entry.
   */
  private val trustedCertificates = mutableMapOf<String, X509Certificate>()
  /**
   * Hex SHA-256 fingerprints recorded by removeCertificate with removeFromStore false;
   * addCertificate drops any certificate whose fingerprint is listed here.
   */
  private val pinnedHashes = mutableSetOf<String>()

  private val certificateEntries = ListenerRegistry<CertificateInfo>()

  init {
    reloadTrustStore()
    storage.stateFlow.subscribe {
      reloadTrustStore()
    }
  }

  /**
   * Applies the TLS socket factory and trust manager to the given client configuration.
   */
  fun configureClient(j: J4) {
    // Does nothing while no configuration has been built; failures are logged, not thrown.
    try {
      sslHolder?.let { holder ->
        j.a(holder.socketFactory, holder.options as X509TrustManager)
      }
    }
    catch (e: Throwable) {
      W7.i.d(e, strings[42])
    }
  }

  /**
   * Rebuilds the consolidated trust store manager from the current store state.
   */
  private fun reloadTrustStore() {
    // Any failure while building leaves sslHolder unchanged.
    try {
      val trustManager = M3()
      trustManager.a()
      val state = storage.state

      // The key store path is read from productVersion and its password from productName; an empty
      // path or a missing file builds the trust manager without key store entries.
      if (state.productVersion.isNotEmpty()) {
        val truststoreFile = File(state.productVersion)
        if (truststoreFile.exists()) {
          W7.i.c(strings[28] + truststoreFile)

          val keyStore = KeyStore.getInstance(truststoreFile, state.productName.toCharArray())
          for (alias in keyStore.aliases()) { // iterate over the entries of the trust store
            val certificate = keyStore.getCertificate(alias)
            if (certificate is X509Certificate) {
              try {
                // An expired or not-yet-valid certificate throws here, so it is logged and skipped
                // while the other entries still load.
                certificate.checkValidity()
                W7.i.c(strings[40] + alias + strings[37] + certificate.subjectDN + ')')
                trustManager.a(certificate)
              }
              catch (e: Throwable) {
                W7.i.b(strings[8] + e.message)
              }
            }
            else {
              // Entries that are not X.509 certificates are logged and skipped.
              W7.i.d(strings[16] + alias + strings[9])
            }
          }
        }
      }

      val acceptAnything = CertAddingTrustManager(trustManager.b().a(), this)
      val keyManagers = M8.a(null, null, emptyArray())
      val sslContext = SSLContext.getInstance(strings[0])

      sslContext.init(arrayOf(keyManagers), arrayOf<TrustManager?>(acceptAnything), SecureRandom())

      val factory = sslContext.socketFactory
      // Replaced in one assignment, so configureClient and isTrusted see either the old or the new
      // configuration.
      sslHolder = SslSocketConfig(factory, acceptAnything)
    }
    catch (e: Throwable) {
      W7.i.d(e, strings[2])
    }
  }

  fun removeCertificate(alias: String, removeFromStore: Boolean) {
    // The entry is removed before either branch runs, so a second call with the same alias only
    // logs and returns.
    val certificate = trustedCertificates.remove(alias)
    if (certificate == null) {
      W7.i.d(strings[39] + alias)
      return
    }

    // True writes the certificate into the key store file; false only records its fingerprint.
    if (removeFromStore) {
      try {
        W7.i.b(strings[13] + alias + strings[24] + certificate)

        val state = storage.state
        var storeFile = File(state.productVersion)

        // With no usable configured path, a file in the settings directory is chosen and the
        // settings are updated to refer to it.
        if (state.productVersion.isEmpty() || !storeFile.exists()) {
          val settingsDir = storage.file.parentFile
          storeFile = FileUtils.resolveFile(settingsDir, strings[30])
          storage.update(FileSetupAction(storeFile, this, state.productVersion))
        }

        // the state may have been updated above, so the password is read again
        val password = storage.state.productName.toCharArray()
        val trustStore: KeyStore

        if (storeFile.exists()) {
          trustStore = KeyStore.getInstance(storeFile, password)
        }
        else {
          // No file yet, so an empty key store is created in memory and written out below.
          trustStore = KeyStore.getInstance(strings[12])
          trustStore.load(null, password)
        }

        trustStore.setCertificateEntry(alias, certificate as Certificate)

        FileOutputStream(storeFile).use {
          trustStore.store(it, password)
        }

        // Rebuilds so the newly stored certificate is part of the trust configuration at once.
        reloadTrustStore()
      }
      catch (e: Throwable) {
        W7.i.c(e, strings[7] + alias)
      }
    }
    else {
      val encoded = certificate.encoded
      val sha256 = FileUtils.digest2(encoded)
      val fingerprint = FileUtils.toHexString(sha256)
      pinnedHashes.add(fingerprint)
      W7.i.b(strings[29] + alias + strings[22])
    }
  }

  /**
   * Checks if a certificate is currently present in the trusted set.
   */
  fun isTrusted(certificate: X509Certificate): Boolean {
    // Returns false until a configuration has been built.
    val holder = sslHolder ?: return false
    return holder.options?.delegate?.acceptedIssuers?.contains(certificate) == true
  }

  fun addCertificate(certificate: X509Certificate) {
    val encoded = certificate.encoded
    val sha256 = FileUtils.digest2(encoded)
    val fingerprint = FileUtils.toHexString(sha256)

    // Ignore certificates explicitly marked as untrusted.
    if (pinnedHashes.contains(fingerprint)) {
      return
    }

    val subject = certificate.subjectDN.name
    // The alias joins a value derived from the lowercased subject with one derived from the
    // fingerprint, so certificates with the same subject but different contents get different
    // aliases.
    val commonName = B3(strings[27]).a(subject as CharSequence, "").toLowerCase()
    val alias = StringsKt.d(commonName, 7) + '-' + StringsKt.d(fingerprint, 8)

    trustedCertificates[alias] = certificate
    W7.i.b(strings[6] + alias)

    certificateEntries.dispatch(
      CertificateInfo(
        alias = alias,
        subject = certificate.subjectDN.name,
        issuer = certificate.issuerDN.name,
        validFrom = certificate.notBefore.toString(),
        validTo = certificate.notAfter.toString(),
        sha256 = sha256.joinToString(separator = " ", transform = { HexFormatter.toHex(it) })
      )
    )
  }

  /**
   * Listeners receive one CertificateInfo for each certificate accepted by addCertificate.
   */
  val certificates: EventStream<CertificateInfo>
    get() = certificateEntries.flow

  companion object {
    private val strings = decodeStrings()

    // Decodes the string table from two length-prefixed blobs, each with its own key.
    private fun decodeStrings(): Array<String> {
      // Both blobs together fill 43 slots; the second starts at the count returned by the first.
      val result = arrayOfNulls<String>(43)
      var count = 0
      count = decodeBlob("", 3, 34, result, count)
      decodeBlob("", 24, 14, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var segmentLength = firstLength
      var offset = 0
      while (true) {
        val segment = blob.substring(offset, offset + segmentLength)
        // After each segment, the next character's code gives the length of the following segment,
        // and that character is skipped.
        target[count++] = decrypt(key, prepare(segment))
        offset += segmentLength
        if (offset >= blob.length) {
          return count
        }
        segmentLength = blob[offset].code
        offset++
      }
    }

    private fun prepare(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        // Single-character segments get an extra XOR with 0x2d before decrypt.
        chars[0] = (chars[0].code xor 0x2d).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 123
          1 -> 30
          2 -> 78
          3 -> 104
          4 -> 61
          5 -> 59
          else -> 45
        }
        // Each character is XORed with the key combined with a mask picked by its index modulo 7,
        // so index 7 reuses the mask of index 0.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
