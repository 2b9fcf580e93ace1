/*
 * Builds and caches the SSL context that decides which server certificates are trusted, and
 * carries unknown certificates from a user prompt to a decision. currentContext rebuilds lazily
 * whenever the keystore settings differ from those of the last build. buildTrustManager merges the
 * platform certificates, the OS keystores, a keystore file and the enterprise certificates into
 * one trust manager. addPendingCertificate keeps an unknown certificate under a generated alias
 * and raises a prompt. acceptCertificate later either remembers its hash as rejected or writes it
 * to the keystore file, then rebuilds and signals certificatesChanged.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.KeystoreSettings
import com.jetbrains.toolbox.settings.SettingsManager

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant

import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runInterruptible

import okhttp3.tls.HandshakeCertificates
import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Trusts the platform's certificates, the system's (macOS, Windows), those of the user's keystore
 * (by default [cacerts], where accepted certificates are stored) and the organization's; an unknown
 * server certificate becomes a prompt of [untrustedCertificateHandler].
 */
class CertificateManagerImpl(
  val settingsManager: SettingsManager,
  private val cacerts: Path,
  private val untrustedCertificateHandler: UntrustedCertificateHandler,
) : CertificateManager {

  /**
   * Null until the first successful build; a failed build leaves the previous value in place.
   */
  @Volatile private var context: CertificateManagerContext? = null

  /** The keystore settings the current context was built from. */
  @Volatile private var contextKeystore: KeystoreSettings? = null

  /**
   * Appended after every other source on each rebuild.
   */
  @Volatile private var enterpriseCertificates: List<X509Certificate> = emptyList()

  /**
   * One signal can wait in the buffer for a slow collector, and tryEmit never suspends; an emit
   * made while that slot is full returns false and is lost.
   */
  private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

  override val certificatesChanged: SharedFlow<Unit> = changes.asSharedFlow()

  /**
   * Keyed by the alias from addPendingCertificate, and removed once the user answers.
   */
  private val pendingCertificates = mutableMapOf<String, X509Certificate>()

  /**
   * Lowercase hex SHA-256 of the DER encoding; kept only in memory, it silences further prompts
   * for that certificate while this instance lives.
   */
  private val rejectedCertificates = mutableSetOf<String>()


  /** Built on first use, and again when the keystore settings have changed since. */
  override fun currentContext(): CertificateManagerContext? {
    // Compares with equals against the settings stored by the last successful build. After a
    // failed build nothing is stored, so the next call tries again.
    if (context == null || contextKeystore != settingsManager.settings.value.network.keystore) {
      buildTrustManager()
    }
    return context
  }

  override suspend fun addEnterpriseCertificates(tbeMachineConfig: TbeMachineConfig?) {
    val certificates = tbeMachineConfig?.httpsTrustStore.orEmpty()
    // A null config becomes an empty list; an element-wise equal list skips both the rebuild and
    // the change signal.
    if (certificates == enterpriseCertificates) return
    enterpriseCertificates = certificates
    setupTrustManager()
  }

  private suspend fun setupTrustManager() {
    // Makes the blocking keystore I/O cancellable; the signal is emitted even when the build
    // fails, because buildTrustManager catches every error itself.
    runInterruptible { buildTrustManager() }
    changes.tryEmit(Unit)
  }

  /**
   * Serializes rebuilds coming from currentContext and from setupTrustManager.
   */
  @Synchronized
  private fun buildTrustManager() {
    run {
      try {
        val builder = HandshakeCertificates.Builder()
          .addPlatformTrustedCertificates()

        // Each OS source has its own try, so a failure drops only that source and the build
        // continues.
        if (OS.isMac()) {
          try {
            val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
            keystore.load(null, null)
            addCertificatesFromKeystore(builder, keystore, "system")
          } catch (t: Throwable) {
            Logger.error("failed to load MacOS system certificates. ${t.message}")
          }
        }

        if (OS.isWindows()) {
          try {
            val keystore = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI")
            keystore.load(null, null)
            addCertificatesFromKeystore(builder, keystore, "system")
          } catch (t: Throwable) {
            Logger.error("failed to load Windows-ROOT certificates. ${t.message}")
          }

          try {
            val keystore = KeyStore.getInstance("WINDOWS-MY", "SunMSCAPI")
            keystore.load(null, null)
            addCertificatesFromKeystore(builder, keystore, "personal")
          } catch (t: Throwable) {
            Logger.error("failed to load WINDOWS-MY certificates. ${t.message}")
          }
        }

        //now add certs from custom keystore
        val settings = settingsManager.settings.value
        // An unset or empty location falls back to cacerts; for example a location of "" loads the
        // cacerts path.
        val location = settings.network.keystore?.location.takeUnless { it.isNullOrEmpty() } ?: cacerts.toString()
        try {
          val keyStoreLocation = File(location)
          // A missing file is skipped without a message.
          if (keyStoreLocation.exists()) {
            Logger.warn("loading certificates from user-defined keystore $keyStoreLocation")
            val password = settings.network.keystore?.password.orEmpty()
            // Detects the store type from the file; an unset password becomes an empty char array.
            val trustedCertificates = KeyStore.getInstance(keyStoreLocation, password.toCharArray())
            addCertificatesFromKeystore(builder, trustedCertificates, "custom")
          }
        } catch (t: Throwable) {
          Logger.error("failed to load user-defined keystore $location. ${t.message}")
        }

        //now add certs from enterprise config
        for (cert in enterpriseCertificates) {
          builder.addTrustedCertificate(cert)
        }

        val certificates = builder.build()

        val trustManager = CustomTrustManager(certificates.trustManager, this)

        val sslContext =
          SSLContext.getInstance("TLS").apply {
            // The empty key manager array means no client certificate is offered.
            init(arrayOf<KeyManager>(), arrayOf<TrustManager>(trustManager), SecureRandom())
          }

        // context is written before contextKeystore, so a concurrent reader may see the new
        // context with the old settings and trigger one extra rebuild.
        context = CertificateManagerContext(sslContext, sslContext.socketFactory, trustManager)
        contextKeystore = settings.network.keystore

      } catch (t: Throwable) {
        Logger.error(t, "failed to initialize trust manager")
      }
    }
  }

  private fun addCertificatesFromKeystore(
    builder: HandshakeCertificates.Builder,
    trustedCertificates: KeyStore,
    description: String
  ) {
    // Counts only entries that pass checkValidity; an expired or not-yet-valid entry is skipped
    // without stopping the loop.
    var count = 0
    for (alias in trustedCertificates.aliases()) {
      val cert = trustedCertificates.getCertificate(alias)
      if (cert is X509Certificate) {
        try {
          cert.checkValidity()
          Logger.trace("adding $description cert under alias $alias for ${cert.subjectDN}")
          builder.addTrustedCertificate(cert)
          count++
        }
        catch (t: Throwable) {
          Logger.debug("skipping invalid cert $alias for ${cert.subjectDN}. ${t.message}")
        }
      }
      else Logger.error("encountered invalid entry with alias $alias. Not supported, will be ignored.")
    }
    Logger.info("Loaded $count $description certificates.")
  }

  suspend fun acceptCertificate(
    alias: String,
    accept: Boolean
  ) {
    // Removing the certificate first means each alias is answered once; a repeated call only logs.
    val cert = pendingCertificates.remove(alias)
    if (cert == null) {
      Logger.error("no certificate found for $alias")
      return
    }

    if (!accept) {
      val sha256 = cert.encoded.sha256().toHex()
      rejectedCertificates += sha256
      Logger.info("user rejected to trust certificate for $alias")
      return
    }

    try {
      Logger.info("user accepted to trust certificate for $alias: $cert")

      val location = settingsManager.settings.value.network.keystore?.location.orEmpty()
      var customKeystore = File(location)

      // If no location is set or the file is missing, the certificate goes to cacerts and the
      // settings are pointed there. The existing non-empty password is kept, otherwise "changeit"
      // is used.
      if (location.isEmpty() || !customKeystore.exists()) {
        customKeystore = cacerts.toFile()
        customKeystore.parentFile?.mkdirs()
        settingsManager.updateSettings {
          it.copy(
            network = it.network.copy(
              keystore = KeystoreSettings(
                location = customKeystore.absolutePath,
                password = it.network.keystore?.password?.ifEmpty { null } ?: "changeit"
              )
            )
          )
        }
      }

      // Re-read after the settings update so the password just chosen is the one used.
      val cs = settingsManager.settings.value.network.keystore?.password.orEmpty().toCharArray()
      // Loads an existing file, otherwise starts an empty store of the default type in memory.
      val trustedCertificates = when {
        customKeystore.exists() -> KeyStore.getInstance(customKeystore, cs)
        else -> KeyStore.getInstance(KeyStore.getDefaultType()).apply {
          load(null, cs)
        }
      }

      // Overwrites any entry with the same alias, then rewrites the whole store to the file.
      trustedCertificates.setCertificateEntry(alias, cert)
      customKeystore.outputStream().use { out ->
        trustedCertificates.store(out, cs)
      }

      // Any failure above is only logged, and the certificate is already gone from the pending
      // map.
      setupTrustManager()
    } catch (t: Throwable) {
      Logger.warn(t, "failed to update custom keystore add alias $alias")
    }
  }

  /**
   * False when no context has been built or its trust manager is not a CustomTrustManager.
   */
  fun isKnownCertificate(
    cert: X509Certificate,
  ): Boolean = (context?.trustManager as? CustomTrustManager)?.isKnownCertificate(cert) == true


  suspend fun addPendingCertificate(
    cert: X509Certificate,
  ) {
    val sha256 = cert.encoded.sha256()
    if(rejectedCertificates.contains(sha256.toHex())) {
      return
    }

    val now = Instant.now()
    // Certificates outside their validity window are dropped without a prompt.
    if(cert.notAfter.toInstant().isBefore(now) || cert.notBefore.toInstant().isAfter(now)) {
      Logger.info("ignoring certificate for ${cert.subjectDN.name} because it is not valid since ${cert.notBefore} until ${cert.notAfter}")
      return
    }

    // Cuts at the first "(" or ",", together with the whitespace before it, then lowercases and
    // keeps at most seven characters. For example "CN=Some Host, O=Org" becomes "cn=some".
    val baseAlias =cert.subjectDN.name.replace("""\s*[(,].*""".toRegex(), "")
      .lowercase()
      .take(7)

    // Adds the first eight hex digits of the hash, such as "cn=some" + "0a1b2c3d". The same
    // certificate always gets the same alias, so a repeated request replaces the map entry but
    // prompts again.
    val alias = "" + baseAlias + sha256.toHex().take(8)
    pendingCertificates[alias] = cert
      Logger.info("trust request created: $alias")
    untrustedCertificateHandler.addPrompt(
      CertificateTrustRequest(
        alias,
        cert.subjectDN.name,
        cert.issuerDN.name,
        cert.notBefore.toString(),
        cert.notAfter.toString(),
        sha256.joinToString(":") { "%02X".format(it) })
    )
  }
}

/**
 * Gets a new MessageDigest on each call.
 */
private fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/**
 * Formatting a negative Byte with %02x adds 256, so each byte gives two lowercase digits and a
 * 32-byte hash gives 64 characters.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
