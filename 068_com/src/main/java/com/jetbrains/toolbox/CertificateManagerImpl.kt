package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.KeystoreSettings
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.util.fingerprint
import com.jetbrains.toolbox.util.onChange
import com.jetbrains.toolbox.util.sha256

import compose.components.ifNullOrEmpty

import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant

import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil

import org.tinylog.kotlin.Logger

class CertificateManagerImpl(
  val settingsManager: SettingsManagerImpl,
  private val enterpriseManager: EnterpriseConfigManager,
) : CertificateManager {

  @Volatile private var context: Context? = null

  private val pendingCertificates = mutableMapOf<String, X509Certificate>()

  private val rejectedCertificates = mutableSetOf<String>()


  override fun currentContext(): CertificateManagerContext? =
    context?.let { CertificateManagerContext(it.socketFactory, it.trustManager as X509TrustManager) }

  init {
    settingsManager.launch {
      setupTrustManager()
    }

    settingsManager.launch {
      settingsManager.settings.onChange { old, new ->
        if (old.network.keystore != new.network.keystore) {
          setupTrustManager()
        }
      }
    }

    enterpriseManager.launch {
      enterpriseManager.solidConfig.onChange { old, new ->
        if (old != new) {
          setupTrustManager()
        }
      }
    }
  }

  private suspend fun setupTrustManager() {
    runInterruptible {
      try {
        val builder = HandshakeCertificates.Builder()
          .addPlatformTrustedCertificates()

        if (OS.isMac) {
          try {
            val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
            keystore.load(null, null)
            addCertificatesFromKeystore(builder, keystore, "system")
          } catch (t: Throwable) {
            Logger.error("failed to load MacOS system certificates. ${t.message}")
          }
        }

        if (OS.isWindows) {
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
        val location = settings.network.keystore?.location
        if (!location.isNullOrEmpty()) {
          val keyStoreLocation = File(location)
          if (keyStoreLocation.exists()) {
            Logger.warn("loading certificates from user-defined keystore $keyStoreLocation")
            val password = settings.network.keystore?.password.orEmpty()
            val trustedCertificates = KeyStore.getInstance(keyStoreLocation, password.toCharArray())
            addCertificatesFromKeystore(builder, trustedCertificates, "custom")
          }
        }

        //now add certs from enterprise config
        enterpriseManager.solidConfig.value?.httpsTrustStore?.let { certs ->
          for (cert in certs) {
            builder.addTrustedCertificate(cert)
          }
        }

        val certificates = builder.build()

        val trustManager = CustomTrustManager(certificates.trustManager, this)

        val keyManager = TlsUtil.newKeyManager(
          null, null)

        val sslContext =
          SSLContext.getInstance("TLS").apply {
            init(arrayOf<KeyManager>(keyManager), arrayOf<TrustManager>(trustManager), SecureRandom())
          }

        context = Context(sslContext.socketFactory, trustManager)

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

      if (location.isEmpty() || !customKeystore.exists()) {
        customKeystore = settingsManager.settingsFile.parentFile / "custom-keystore"
        settingsManager.settings.update {
          it.copy(
            network = it.network.copy(
              keystore = KeystoreSettings(
                location = customKeystore.absolutePath,
                password = it.network.keystore?.password.ifNullOrEmpty("changeit")
              )
            )
          )
        }
      }

      val cs = settingsManager.settings.value.network.keystore?.password.orEmpty().toCharArray()
      val trustedCertificates = when {
        customKeystore.exists() -> KeyStore.getInstance(customKeystore, cs)
        else -> KeyStore.getInstance(KeyStore.getDefaultType()).apply {
          load(null, cs)
        }
      }

      trustedCertificates.setCertificateEntry(alias, cert)
      customKeystore.outputStream().use { out ->
        trustedCertificates.store(out, cs)
      }

      setupTrustManager()
    } catch (t: Throwable) {
      Logger.warn(t, "failed to update custom keystore add alias $alias")
    }
  }

  fun isKnownCertificate(
    cert: X509Certificate,
  ): Boolean = context?.trustManager?.trustManager?.acceptedIssuers?.contains(cert) == true


  suspend fun addPendingCertificate(
    cert: X509Certificate,
  ) {
    val sha256 = cert.encoded.sha256()
    if(rejectedCertificates.contains(sha256.toHex())) {
      return
    }

    val now = Instant.now()
    if(cert.notAfter.toInstant().isBefore(now) || cert.notBefore.toInstant().isAfter(now)) {
      Logger.info("ignoring certificate for ${cert.subjectDN.name} because it is not valid since ${cert.notBefore} until ${cert.notAfter}")
      return
    }

    val baseAlias =cert.subjectDN.name.replace("""\s*[(,].*""".toRegex(), "")
      .lowercase()
      .take(7)

    val alias = "" + baseAlias + sha256.toHex().take(8)
    pendingCertificates[alias] = cert
      Logger.info("trust request created: $alias")
    emitUntrustedCertificatePrompt(
      CertificateTrustRequest(
        alias,
        cert.subjectDN.name,
        cert.issuerDN.name,
        cert.notBefore.toString(),
        cert.notAfter.toString(),
        fingerprint(sha256))
    )
  }

  private val emitUntrustedCertificatePrompt = Signal<CertificateTrustRequest>()

  val onUntrustedCertificatePrompt: Slot<CertificateTrustRequest>
    get() = emitUntrustedCertificatePrompt.slot

}
