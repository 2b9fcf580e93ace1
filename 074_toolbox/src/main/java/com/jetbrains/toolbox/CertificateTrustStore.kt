/*
 * Keeps a TLS socket factory and trust manager built from the keystore whose path and password
 * live in settings, and lets unknown certificates be accepted or rejected later. It rebuilds
 * `sslConfig` at construction, whenever the watched settings objects change, and after a
 * certificate is accepted. `submitCertificate` drops rejected or out-of-date certificates and
 * parks the rest in `certificatesByAlias` under a generated alias. It also dispatches a
 * `Credentials` event to `certificateRequests` subscribers. `resolveCertificate` then takes that
 * alias: rejection records the hash in memory, while acceptance writes the certificate into the
 * keystore file and rebuilds the context.
 */
package com.jetbrains.toolbox

import c.a.CY
import d.LD
import d.b.ON
import d.b.a.OT
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Locale
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.tinylog.kotlin.Logger

class CertificateTrustStore(private val settings: SettingsManager) {
  /**
   * Stays null until a rebuild succeeds; a failed rebuild keeps the previous value because
   * assignment is its last step.
   */
  private var sslConfig: TlsSettings? = null
  /**
   * Pending certificates awaiting a decision; a later submission with the same alias overwrites
   * the earlier one.
   */
  private val certificatesByAlias = mutableMapOf<String, X509Certificate>()
  /**
   * Hash strings of rejected certificates; entries are only added, never removed.
   */
  private val rejectedHashes: MutableSet<String> = LinkedHashSet()
  private val certificateEvents: HandlerRegistry<Credentials>

  init {
    rebuildSslContext()
    settings.changes.subscribe { (pas, cer) ->
      if ((pas.lastUpdateCheck !== cer.lastUpdateCheck) || (pas.lastLocalToolsFetch !== cer.lastLocalToolsFetch)) {
        rebuildSslContext()
      }
    }

    certificateEvents = HandlerRegistry<Credentials>()
  }

  /**
   * Applies the current socket factory and trust manager; does nothing before the first successful
   * rebuild, and errors are logged rather than thrown.
   */
  fun configureClient(httpClient: LD) {
    try {
      sslConfig?.run {
        httpClient.a(socketFactory, options as X509TrustManager)
      }
    } catch (t: Throwable) {
      Logger.error(t, strings[34])
    }
  }

  private fun rebuildSslContext() {
    try {
      val defaultCertKeys = ON()
      defaultCertKeys.a()
      val appSettings = settings.settings

      // With no configured path or a missing file, only the entries already in `defaultCertKeys`
      // are used.
      val certFolderString = appSettings.lastUpdateCheck.keyStore?.path
      if (!certFolderString.isNullOrEmpty()) {
        val certStore = File(certFolderString)
        if (certStore.exists()) {
          Logger.b(strings[41] + certStore)

          val password = appSettings.lastUpdateCheck.keyStore?.password.orEmpty().toCharArray()
          // This overload detects the keystore type from the file contents.
          val additionalCerts = KeyStore.getInstance(certStore, password)
          additionalCerts.aliases().iterator().forEach { name ->
            val cert = additionalCerts.getCertificate(name)
            if (cert is X509Certificate) {
              try {
                // `checkValidity` throws for expired or not-yet-valid certificates, so those are
                // logged and skipped.
                cert.checkValidity()
                Logger.b("${strings[17]}$name${strings[8]}${cert.subjectDN})")
                defaultCertKeys.a(cert)
                return@forEach
              } catch (e: Throwable) {
                Logger.info(strings[25] + e.message)
                return@forEach
              }
            }

            // Reached only for entries that are not X.509 certificates, since both X.509 branches
            // return early.
            Logger.c(strings[7] + name + strings[35])
          }
        }
      }

      val defaultKeyManagerFactory = defaultCertKeys.b()
      val trustManager = PromptingTrustManager(defaultKeyManagerFactory.a(), this)

      val keyManager = OT.a(null, null, arrayOfNulls<X509Certificate>(0))
      val context = SSLContext.getInstance(strings[31])
      // The `SecureRandom` is passed explicitly to `init`, and the new context replaces any
      // earlier one.
      context.init(arrayOf<KeyManager>(keyManager), arrayOf<TrustManager>(trustManager), SecureRandom())

      val sslSocketFactory = context.socketFactory
      sslConfig = TlsSettings(sslSocketFactory, trustManager)
    } catch (t: Throwable) {
      Logger.error(t, strings[10])
    }
  }


  /**
   * Removes the entry first, so resolving the same alias twice logs and returns on the second
   * call.
   */
  fun resolveCertificate(alias: String, accept: Boolean) {
    val cert = certificatesByAlias.remove(alias)
    if (cert == null) {
      Logger.c(strings[23] + alias)
      return
    }

    if (!accept) {
      rejectedHashes.add(FileUtils.bytesToString(FileUtils.sha256(cert.encoded)))
      Logger.info(strings[5] + alias + strings[16])
      return
    }

    try {
      Logger.info(strings[29] + alias + strings[3] + cert)

      // `storePass` holds the configured keystore path, not a password.
      val storePass = settings.settings.lastUpdateCheck.keyStore?.path.orEmpty()
      val certStore = if (storePass.isEmpty() || !File(storePass).exists()) {
        // The new keystore file goes in the settings file's directory, and its path is saved back
        // through `updateKeyStorePath`.
        val storageDir = settings.getSettingsFile().parentFile
        val newStore = FileUtils.resolveChild(storageDir, strings[37])
        CY.a(null) { settings.updateKeyStorePath(newStore, storePass) }
        newStore
      } else {
        File(storePass)
      }

      val password = settings.settings.lastUpdateCheck.keyStore?.password.orEmpty().toCharArray()
      val store = if (certStore.exists()) KeyStore.getInstance(certStore, password) else{
        val newKeyStore = KeyStore.getInstance(strings[24])
        // `load(null, …)` initialises an empty store; `setCertificateEntry` fails on an
        // uninitialised `KeyStore`.
        newKeyStore.load(null, password)
        newKeyStore
      }
      store.setCertificateEntry(alias, cert)
      // Rewrites the whole store, then rebuilds so the accepted certificate is trusted
      // immediately.
      certStore.outputStream().use { stream -> store.store(stream, password) }
      rebuildSslContext()
    } catch (t: Throwable) {
      Logger.c(t, strings[40] + alias)
    }
  }

  fun isTrusted(certificate: X509Certificate): Boolean {
    // Returns false when there is no config or the delegate lists no matching issuer.
    return sslConfig?.options?.delegate?.acceptedIssuers?.contains(certificate) == true
  }

  suspend fun submitCertificate(cert: X509Certificate) {
    val hash = FileUtils.sha256(cert.encoded)
    // Previously rejected certificates are ignored silently, without an event.
    if (rejectedHashes.contains(FileUtils.bytesToString(hash))) {
      return
    }

    val now = Instant.now()
    if (cert.notAfter.toInstant().isBefore(now) || cert.notBefore.toInstant().isAfter(now)) {
      Logger.info(strings[30] + cert.subjectDN.name + strings[28] + cert.notBefore + strings[4] + cert.notAfter)
      return
    }

    // Combines the first 7 characters of the cleaned, lowercased subject with the first 8
    // characters of the hash string. For example, a cleaned subject "cnexampleorg" yields
    // "cnexamp-" plus 8 hash characters; shorter subjects are kept whole.
    val alias =
      cert.subjectDN.name.replace(Regex(strings[42]), "").lowercase(Locale.getDefault()).take(7) + '-' +
        FileUtils.bytesToString(hash).take(8)
    certificatesByAlias[alias] = cert

    Logger.info(strings[12] + alias)

    certificateEvents.dispatch(
      Credentials(
        alias,
        cert.subjectDN.name,
        cert.issuerDN.name,
        cert.notBefore.toString(),
        cert.notAfter.toString(),
        hash.joinToString(" ") { b -> "%02X".format(b) }
      )
    )
  }

  /**
   * Exposes the event registry's subscriptions so listeners can react to pending certificates.
   */
  val certificateRequests get() = certificateEvents.subscriptions

  companion object {
    /**
     * Looked up by fixed index throughout the class.
     */
    private val strings: Array<String>

    // Decodes the string table at class load.
    init {
      val table = arrayOfNulls<String>(45)
      var count = 0
      var source = ""
      var length = source.length
      var chunkLength = '\n'.code
      var position = -1
      var key = 112
      var lastPart = false
      while (true) {
        position++
        val chunk = source.substring(position, position + chunkLength)
        table[count++] = decode(key, toChars(chunk))
        position += chunkLength
        if (position < length) {
          chunkLength = source[position].code
          continue
        }
        if (lastPart) {
          break
        }
        source = ""
        length = source.length
        chunkLength = ','.code
        position = -1
        key = 127
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = table as Array<String>
    }

    /**
     * Strings shorter than two characters get an extra XOR with 0x4b on their first character.
     */
    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4b).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with a mask that cycles every 7 positions; the
     * result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 116
          1 -> 17
          2 -> 30
          3 -> 73
          4 -> 37
          5 -> 110
          else -> 75
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
