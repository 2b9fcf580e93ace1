package com.jetbrains.toolbox

import c.a.AZ
import d.I2
import d.b.Mb
import d.b.a.Mh
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.tinylog.b.VX

/**
 * CertificateTrustStore is a certificate manager that provides trust verification and storage of the certificates.
 *
 * It maintains an internal trust store, where it stores all the trusted certificates.
 *
 * It reads from the application settings and re-populates the store whenever the settings change.
 */
internal class CertificateTrustStore(private val appContext: SettingsStore2) {

  private val pendingCertificates = mutableMapOf<String, X509Certificate>()
  private val trustedFingerprints = mutableSetOf<String>()
  private val certificateChannel = MutableFlow<ConnectionInfo>()

  //TODO: potential concurrency bug.
  // probably it's worth relying on the synchronized sockets instead.
  private var sslConfig: SslSettings? = null

  /**
   * Applies the known pinned certificates to the http client.
   */
  fun configureClient(client: I2) {
    try {
      sslConfig?.let { config ->
        client.a(config.socketFactory, config.config as X509TrustManager)
      }
    } catch (e: Throwable) {
      VX.j.d(e, strings[7])
    }
  }

  init {
    rebuildSslContext()
    appContext.settingsFlow.subscribe {
      rebuildSslContext()
    }
  }

  /**
   * Reload the known trusted certificates from the certificate store and setup a socket factory for http clients.
   */
  private fun rebuildSslContext() {
    try {
      val trustStoreBuilder = Mb()
      trustStoreBuilder.a()
      val settings = appContext.settings

      val trustFile = settings.lastUpdate.namedValue?.key
      if (!trustFile.isNullOrEmpty()) {
        val fi = File(trustFile)
        if (fi.exists()) {
          VX.j.c("${strings[39]}${fi}")
          val store = KeyStore.getInstance(fi, (settings.lastUpdate.namedValue?.value ?: "").toCharArray())
          for (alias in store.aliases()) {
            val cert = store.getCertificate(alias)
            if (cert is X509Certificate) {
              try {
                cert.checkValidity()
                VX.j.c("${strings[36]}${alias}${strings[13]}${cert.subjectDN})")
                trustStoreBuilder.a(cert)
              } catch (th: Throwable) {
                VX.j.b("${strings[40]}${th.message}")
              }
            } else {
              VX.j.d("${strings[29]}${alias}${strings[3]}")
            }
          }
        }
      }

      val trustManagers = trustStoreBuilder.b()
      val trustManager = PinningTrustManager(trustManagers.a(), this)
      val keyManager = Mh.a(null, null, arrayOf())
      val sslContext = SSLContext.getInstance(strings[18])
      sslContext.init(arrayOf(keyManager), arrayOf(trustManager), SecureRandom())
      val socketFactory = sslContext.socketFactory
      sslConfig = SslSettings(socketFactory, trustManager)
    } catch (e: Throwable) {
      VX.j.d(e, strings[41])
    }
  }

  /**
   * Resolve the certificate that was requested for verification.
   */
  fun resolveCertificate(id: String, approved: Boolean) {
    val certificate = pendingCertificates.remove(id)
    if (certificate != null) {
      if (!approved) {
        val fingerPrint = FileUtils.digestBytes(certificate.encoded)
        trustedFingerprints += FileUtils.bytesToText(fingerPrint)
        VX.j.b("${strings[21]}${id}${strings[32]}")
        return
      }
      try {
        //TODO: this is insecure : raw char-array as a password.
        // It would be nice, if a real storage existed and there were ways to provide credentials.
        VX.j.b("${strings[5]}${id}${strings[15]}${certificate}")
        val settingsStoreFile = appContext.settings.lastUpdate.namedValue?.key ?: ""
        //TODO: récheck the certificate at this point?
        val file = File(settingsStoreFile)
        // if there's a settings file provided, use it, else create a new one next to the toolbox settings file.
        val trustStoreFile = if (settingsStoreFile.isEmpty() || !file.exists()) {
          val trustFile = FileUtils.resolveFile(appContext.file.parentFile, strings[6])
          AZ.a {
            val password = appContext.settings.lastUpdate.namedValue?.value ?: ""
            trustFile.outputStream().use { stream ->
              KeyStore.getInstance(KeyStore.getDefaultType()).also {
                it.load(null, password.toCharArray())
                it.store(stream, password.toCharArray())
              }
            }
          }
          trustFile
        } else file

        val pass = appContext.settings.lastUpdate.namedValue?.value ?: ""
        val keyStore = if (trustStoreFile.exists()) {
          KeyStore.getInstance(trustStoreFile, pass.toCharArray())
        } else {
          KeyStore.getInstance(strings[27]).also {
            it.load(null, pass.toCharArray())

          }
        }

        keyStore.setCertificateEntry(id, certificate)
        trustStoreFile.outputStream().use {
          keyStore.store(it, pass.toCharArray())
        }

        // rebuild the trust store for the next usages.
        rebuildSslContext()
      } catch (e: Throwable) {
        VX.j.c(e, "${strings[10]}${id}")
      }
    } else {
      VX.j.d("${strings[35]}${id}")
    }
  }

  /**
   * Checks whether the certificate is one of the accepted issuers of the current trust manager.
   */
  fun isTrusted(certificate: X509Certificate): Boolean {
    return sslConfig?.config?.delegate?.acceptedIssuers?.contains(certificate) ?: false
  }

  /**
   * Insert a verification request for the certificate unless it was rejected before or is outside of its validity period.
   */
  suspend fun verifyCertificate(certificate: X509Certificate) {

    // skip certificates that were already rejected.
    val fingerPrint = FileUtils.digestBytes(certificate.encoded)
    if (trustedFingerprints.contains(FileUtils.bytesToText(fingerPrint))) {
      return
    }

    val now = Instant.now()
    if ((certificate.notAfter.toInstant().isBefore(now)) || (certificate.notBefore.toInstant().isAfter(now))) {
      VX.j.b("${strings[31]}${certificate.subjectDN.name}${strings[0]}${certificate.notBefore}${strings[28]}${certificate.notAfter}")
      return
    }

    val certificateId = Regex(strings[26]).replace(certificate.subjectDN.name, "").lowercase(Locale.getDefault()).take(7) + "-" + FileUtils.bytesToText(fingerPrint).take(8)
    pendingCertificates += certificateId to certificate
    VX.j.b("${strings[42]}${certificateId}")

    certificateChannel.emit(
      ConnectionInfo(
        certificateId,
        certificate.subjectDN.name,
        certificate.issuerDN.name,
        certificate.notBefore.toString(),
        certificate.notAfter.toString(),
        fingerPrint.joinToString(" ") {
          "%02x".format(it)
        }
      )
    )
  }

  /**
   * Flow of the pending certificate trust verification requests.
   */
  fun getCertificates(): ReadOnlyFlow<ConnectionInfo> = certificateChannel.asReadOnly()

  companion object {
    private val strings: Array<String>

    // Decodes the encoded string table, which is stored in two segments with different keys.
    init {
      val table = Array(45) { "" }
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 30
      var position = -1
      var key = 33
      var secondSegment = false
      while (true) {
        position++
        val chunk = data.substring(position, position + chunkLength)
        table[count++] = decode(key, toChars(chunk))
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (secondSegment) {
          break
        }
        data = ""
        length = data.length
        chunkLength = 19
        position = -1
        key = 94
        secondSegment = true
      }
      strings = table
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x12).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 8
          1 -> 14
          2 -> 65
          3 -> 33
          4 -> 104
          5 -> 53
          else -> 18
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
