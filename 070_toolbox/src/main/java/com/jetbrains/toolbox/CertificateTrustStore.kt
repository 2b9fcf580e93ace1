/*
 * Keeps a runtime SSL configuration built from the certificates in a key store file, whose path
 * and password come from settings, and lets the user add certificates to that store. Loading
 * builds a ValidatingTrustManager and an SSLContext into sslHolder, first at construction and
 * again on each settings change, and configureHttpClient hands the latest pair to a client.
 * submitCertificate screens a certificate, parks it under a generated alias and emits its details.
 * resolveCertificate then either remembers the certificate's fingerprint as rejected, or writes it
 * into the store and reloads. Log texts and algorithm names come from a string table decoded once
 * in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Credentials2
import d.JU
import d.b.M4
import d.b.a.M_
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class CertificateTrustStore(private val settingsManager: SettingsManager) {
  /**
   * Null until the first load succeeds; each reload replaces the whole pair at once, so readers
   * see either the old factory and trust manager or the new ones, never a mix.
   */
  private var sslHolder: SslConfig? = null

  // Certificates waiting for the user's decision, by alias
  private val trustedCertificates = mutableMapOf<String, X509Certificate>()
  /**
   * Fingerprint strings of certificates the user declined; submitCertificate drops any certificate
   * found here, and the shown code keeps this set only in memory.
   */
  private val rejectedHashes = mutableSetOf<String>()

  init {
    loadTrustedCertificates()
    // Reloads on every settings change, so editing the store path or password rebuilds the SSL
    // config without recreating this object.
    settingsManager.settingsChanges.collect { loadTrustedCertificates() }
  }

  /**
   * Receives one ProductInfo per certificate accepted into trustedCertificates;
   * getPendingCertificates exposes it read-only.
   */
  private val pendingCertificates = EventEmitter<ProductInfo>()

  /**
   * Applies the current socket factory and trust manager to the given client,
   * if they have been built. Leaves the client untouched otherwise.
   */
  fun configureHttpClient(httpClient: JU) {
    try {
      sslHolder?.let { config ->
        httpClient.a(config.socketFactory, config.trustManager)
      }
    } catch (error: Throwable) {
      // Failures are logged rather than thrown, so the client keeps whatever it had before.
      Logger.error(error, stringTable[25])
    }
  }

  private fun loadTrustedCertificates() {
    // Any failure is only logged, and since sslHolder is assigned last, a failed reload leaves the
    // previous config in effect.
    runCatching {
      val builder = M4().apply { a() }
      val settings = settingsManager.settings
      val storePath = settings.certificates.lastCheck?.key
      // With no path set or no file on disk, a context is still built, just without entries loaded
      // from a store.
      if (!storePath.isNullOrEmpty()) {
        val storeFile = File(storePath)
        if (storeFile.exists()) {
          Logger.b(stringTable[11] + storeFile)
          val password = (settings.certificates.lastCheck?.value ?: "").toCharArray()
          KeyStore.getInstance(storeFile, password).apply {
            for (alias in aliases()) {
              val entry = getCertificate(alias)
              if (entry is X509Certificate) {
                try {
                  // Throws if the certificate is expired or not yet valid; such entries are logged
                  // and left out rather than aborting the whole load.
                  entry.checkValidity()
                  Logger.b(stringTable[12] + "$alias${stringTable[28]}${entry.subjectDN})")
                  builder.a(entry)
                } catch (expired: Throwable) {
                  Logger.info(stringTable[30] + expired.message)
                }
              } else {
                Logger.c(stringTable[40] + alias + stringTable[34])
              }
            }
          }
        }
      }

      val trustedAnchors = builder.b()
      // Passing this lets the trust manager reach back to the store, for example to call
      // submitCertificate.
      val validatingTrustManager = ValidatingTrustManager(trustedAnchors.a(), this)
      val keyManager = M_.a(null, null)
      val sslContext = SSLContext.getInstance(stringTable[0]).also { ctx ->
        ctx.init(arrayOf(keyManager), arrayOf(validatingTrustManager), SecureRandom())
      }
      sslHolder = SslConfig(socketFactory = sslContext.socketFactory, trustManager = validatingTrustManager)
    }.onFailure { error -> Logger.error(error, stringTable[7]) }
  }

  fun resolveCertificate(alias: String, accept: Boolean) {
    // Removing first means each alias can be resolved only once; a repeated or unknown alias lands
    // in the null branch.
    val cert = trustedCertificates.remove(alias)
    if (cert == null) {
      Logger.c(stringTable[26] + "$alias")
    } else if (!accept) {
      val fingerprint = FileUtils.bytesToString(FileUtils.digestBytes(cert.encoded))
      // Stored in the same bytesToString form that submitCertificate checks, so this exact
      // certificate is silently ignored from then on.
      rejectedHashes.add(fingerprint)
      Logger.info(stringTable[39] + "$alias" + stringTable[5])
    } else {
      runCatching {
        Logger.info(stringTable[10] + "$alias" + stringTable[1] + "$cert")
        val storePath = settingsManager.settings.certificates.lastCheck?.key ?: ""
        val pathFile = File(storePath)
        // An empty or missing path falls back to a default file beside the settings file, and that
        // path is saved with an empty password.
        val hasExistingFile = storePath.isNotEmpty() && pathFile.exists()
        val targetFile = if (hasExistingFile) {
          pathFile
        } else {
          val defaultFile = FileUtils.resolveFile(settingsManager.settingsFile.parentFile, stringTable[23])
          // This method is not suspending, so the settings update is made to finish before the
          // store is written.
          runBlocking {
            settingsManager.sync {
              it.certificates.lastCheck = Credentials2(key = defaultFile.absolutePath, value = "")
            }
          }
          defaultFile
        }

        val storePassword = (settingsManager.settings.certificates.lastCheck?.value ?: "").toCharArray()
        val keyStore = if (targetFile.exists()) {
          KeyStore.getInstance(targetFile, storePassword)
        } else {
          KeyStore.getInstance(stringTable[27]).apply {
            load(null, storePassword)
          }
        }

        keyStore.setCertificateEntry(alias, cert)
        FileOutputStream(targetFile).use { output ->
          keyStore.store(output, storePassword)
        }
        // Rebuilds sslHolder so the newly stored certificate takes effect right away.
        loadTrustedCertificates()
      }.onFailure { failure ->
        Logger.c(failure, stringTable[33] + "$alias")
      }
    }
  }

  fun isAcceptedIssuer(certificate: X509Certificate): Boolean =
    sslHolder?.trustManager?.delegate?.acceptedIssuers?.contains(certificate) == true

  suspend fun submitCertificate(certificate: X509Certificate) {
    val hash = FileUtils.digestBytes(certificate.encoded)
    val fingerprint = FileUtils.bytesToString(hash)
    if (fingerprint in rejectedHashes) return

    val now = Instant.now()
    // Rejects certificates outside their validity window before they ever reach the user.
    if (certificate.notAfter.toInstant().isBefore(now) || certificate.notBefore.toInstant().isAfter(now)) {
      Logger.info(stringTable[43] + certificate.subjectDN.name + stringTable[14] + certificate.notBefore + stringTable[15] + certificate.notAfter)
      return
    }

    // Made of the subject name with regex matches removed, lowercased and cut to 7 characters,
    // then a dash and the first 8 fingerprint characters; a cleaned subject "examplehost" with
    // fingerprint "ab12cd34ef" gives "example-ab12cd34".
    val alias = "${Regex(stringTable[17]).replace(certificate.subjectDN.name, "").toLowerCase().take(7)}-${fingerprint.take(8)}"
    trustedCertificates[alias] = certificate

    Logger.info(stringTable[42] + alias)
    pendingCertificates.emit(
      ProductInfo(
        alias = alias,
        subject = certificate.subjectDN.name,
        issuer = certificate.issuerDN.name,
        notBefore = certificate.notBefore.toString(),
        notAfter = certificate.notAfter.toString(),
        fingerprint = hash.joinToString(" ") { String.format("%02X", it) }
      )
    )
  }

  fun getPendingCertificates(): ReadOnlyFlow<ProductInfo> = pendingCertificates.registry

  private companion object {
    private val stringTable: Array<String> = decodeStringTable()

    // Each blob is a run of chunks: the first chunk's length is given, every later chunk is preceded by its length as a char
    private fun decodeStringTable(): Array<String> {
      val table = arrayOfNulls<String>(45)
      var count = 0
      for ((blob, firstLength, mask) in listOf(Triple("", 3, 102), Triple("", 12, 95))) {
        var chunkLength = firstLength
        var start = 0
        while (true) {
          // After each chunk, the next character of the blob gives the next chunk's length, and
          // the loop stops once the blob is used up.
          table[count++] = decryptString(mask, toXorChars(blob.substring(start, start + chunkLength)))
          start += chunkLength
          if (start >= blob.length) break
          chunkLength = blob[start].code
          start++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun decryptString(mask: Int, chars: CharArray): String {
      chars.forEachIndexed { pos, char ->
        val modifier = when (pos % 7) {
          0 -> 46
          1 -> 123
          2 -> 114
          3 -> 2
          4 -> 90
          5 -> 101
          else -> 88
        }

        chars[pos] = (char.code xor (mask xor modifier)).toChar()
      }

      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }

    private fun toXorChars(input: String): CharArray {
      val result = input.toCharArray()

      // Only single-character chunks get this extra XOR before decryptString runs.
      if (result.size < 2) {
        result[0] = (result[0].code xor 88).toChar()
      }

      return result
    }
  }
}
