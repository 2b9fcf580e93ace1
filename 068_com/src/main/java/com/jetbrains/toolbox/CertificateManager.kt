/*
 * Builds an SSL socket factory and trust manager that trust the platform certificates plus every
 * currently valid X509 entry in a configured keystore, and hands that pair to OkHttp builders. The
 * trust context is rebuilt at construction, on each settings change and after a certificate is
 * accepted. Server certificates passed to addPendingCertificate are filtered by a set of rejected
 * hashes and by their validity window, queued under a generated alias and announced through a
 * signal. acceptCertificate then either records a rejection or writes the certificate into the
 * keystore, creating one beside the settings file if needed. The pending map and rejected set are
 * plain collections with no locking.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.KeystoreSettings
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Locale
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

class CertificateManager(private val settingsManager: SettingsManagerImpl) {
    /**
     * Null until setupTrustManager first succeeds; a failed rebuild leaves the previous value in
     * place.
     */
    private var context: Context? = null

    /**
     * Keyed by the alias built in addPendingCertificate; acceptCertificate removes the entry
     * whether the answer is yes or no.
     */
    private val pendingCertificates = mutableMapOf<String, X509Certificate>()
    /**
     * Holds hex digests of encoded certificates, kept in memory only, so rejections are lost when
     * the object is discarded.
     */
    private val rejectedCertificates = mutableSetOf<String>()


    private val emitUntrustedCertificatePrompt = Signal<CertificateInfo>()

    /**
     * Registering the listener here means a changed keystore location or password takes effect for
     * builders configured after the change.
     */
    init {
        setupTrustManager()
        settingsManager.settingsChanged {
            setupTrustManager()
        }
    }

    /**
     * Does nothing while no context exists; clients already built keep their old socket factory.
     */
    fun setupTrustedCertificates(httpClient: OkHttpClient.Builder) {
        try {
            context?.let {
                httpClient.sslSocketFactory(it.socketFactory, it.trustManager)
            }
        } catch (t: Throwable) {
            Logger.error(t, strings[18])
        }
    }

    private fun setupTrustManager() {

        try {
            val builder = HandshakeCertificates.Builder()
                .addPlatformTrustedCertificates()

            val settings = settingsManager.getSettings()

            val keystoreLocation = settings.network.keystore?.location
            // An empty or missing location or file skips the keystore, leaving only platform
            // certificates trusted.
            if (!keystoreLocation.isNullOrEmpty()) {
                val truststore = File(keystoreLocation)
                if (truststore.exists()) {
                    Logger.warn(strings[36] + truststore)
                    val password = settings.network.keystore?.password ?: ""
                    KeyStore.getInstance(truststore, password.toCharArray()).let {
                        val aliases = it.aliases()
                        while (aliases.hasMoreElements()) {
                            val alias = aliases.nextElement()
                            val certificate = it.getCertificate(alias)
                            // Non-X509 entries are logged and skipped; the loop continues with the
                            // next alias.
                            if (certificate !is X509Certificate) {
                                Logger.error(strings[1] + alias + strings[8])
                                continue
                            }
                            try {
                                // Expired or not-yet-valid entries throw here, are logged and left
                                // out, while later aliases are still read.
                                certificate.checkValidity()
                                Logger.warn(strings[14] + alias + strings[21] + certificate.subjectDN + ')')
                                builder.addTrustedCertificate(certificate)
                            } catch (ex: Throwable) {
                                Logger.info(strings[9] + ex.message)
                            }
                        }
                    }
                }
            }

            val handshakeCertificates = builder.build()
            val trustManager = CustomTrustManager(
                trustManagerOpt = handshakeCertificates.trustManager,
                certificateManager = this
            )

            val keyManager = TlsUtil.newKeyManager(null, null)
            val customSslContext = SSLContext.getInstance(strings[11])
            customSslContext.init(
                arrayOf<KeyManager>(keyManager),
                arrayOf<TrustManager>(trustManager),
                SecureRandom()
            )

            // Assigned only after init succeeds, so a failure anywhere above keeps the old
            // context.
            context = Context(customSslContext.socketFactory, trustManager)
        } catch (ex: Throwable) {
            Logger.error(ex, strings[27])
        }

    }

    fun acceptCertificate(certificateAlias: String, accept: Boolean) {

        // Removing first means each alias can be answered once; a second call for it logs an error
        // and returns.
        val certificate = pendingCertificates.remove(certificateAlias)
        if (certificate == null) {
            Logger.error(strings[25] + certificateAlias)
            return
        }

        if (!accept) {
            // Rejection is stored by certificate hash, so the same certificate is dropped by
            // addPendingCertificate later even if its alias would differ.
            rejectedCertificates.add(certificate.encoded.sha256().toHex())
            Logger.info(strings[15] + certificateAlias + strings[19])
            return
        }

        try {
            Logger.info(strings[10] + certificateAlias + strings[3] + certificate)

            var file: File
            val keystoreSettings = settingsManager.getSettings().network.keystore
            val keystoreLocation: String = keystoreSettings?.location ?: ""


            file = File(keystoreLocation)
            // Falls back to a path built from the settings file's directory and strings[20], and
            // points the settings at it, keeping a non-empty password or using the
            // KeystoreSettingsStrings default; runBlocking holds this thread until the update
            // finishes.
            if (keystoreLocation.isEmpty() || file.exists().not()) {
                file = settingsManager.settingsFile.parentFile / strings[20]
                runBlocking {
                    settingsManager.updateSettings { settings ->
                        val password = settings.network.keystore?.password.let {
                            if (it.isNullOrEmpty()) KeystoreSettingsStrings.strings[0] else it
                        }
                        settings.network.keystore =
                            KeystoreSettings(
                                location = file.absolutePath,
                                password = password
                            )
                    }
                }
            }


            // Settings are read again so the password matches what updateSettings just wrote.
            val password = settingsManager.getSettings().network.keystore?.password ?: ""
            // An existing file is loaded; otherwise a new empty keystore of type strings[39] is
            // created and written below.
            val keystore = if (file.exists()) {
                KeyStore.getInstance(file, password.toCharArray())
            } else {
                KeyStore.getInstance(strings[39]).apply {
                    load(null, password.toCharArray())
                }
            }
            // An existing entry under the same alias is replaced.
            keystore.setCertificateEntry(certificateAlias, certificate)

            FileOutputStream(file).use {
                keystore.store(it, password.toCharArray())
            }

            // Rebuilds the context so the newly stored certificate is trusted by builders
            // configured from now on.
            setupTrustManager()

        } catch (ex: Throwable) {
            Logger.warn(ex, strings[32] + certificateAlias)
        }

    }

    /**
     * Checks the inner trust manager's accepted issuers; returns false when no context has been
     * built.
     */
    fun isKnownCertificate(certificate: X509Certificate): Boolean {
        val trustManager = context?.trustManager?.trustManager
        return trustManager?.acceptedIssuers?.contains(certificate) ?: false
    }

    suspend fun addPendingCertificate(serverCertificate: X509Certificate) {
        val publicKeyHash = serverCertificate.encoded.sha256()
        if (publicKeyHash.toHex() in rejectedCertificates) {
            return
        }

        // A certificate outside its notBefore/notAfter window is logged and never queued.
        val now = Instant.now()
        if (serverCertificate.notAfter.toInstant().isBefore(now) ||
            serverCertificate.notBefore.toInstant().isAfter(now)
        ) {
            Logger.info(
                strings[13] + serverCertificate.subjectDN.name + strings[12] + serverCertificate.notBefore + strings[16] + serverCertificate.notAfter
            )
            return
        }

        // Alias is the subject name with matches of strings[30] removed and lowercased, cut to
        // seven characters, then a dash and the first eight hex characters of the digest, e.g.
        // "cnexamp-1a2b3c4d"; a re-sent certificate overwrites its own pending entry.
        var certificateAlias = serverCertificate.subjectDN.name.replace(Regex(strings[30]), "").lowercase(Locale.getDefault())
        certificateAlias = certificateAlias.take(7) + '-' + publicKeyHash.toHex().take(8)
        pendingCertificates[certificateAlias] = serverCertificate
        Logger.info(strings[5] + certificateAlias)
        emitUntrustedCertificatePrompt(
            CertificateInfo(
                certificateAlias,
                serverCertificate.subjectDN.name,
                serverCertificate.issuerDN.name,
                serverCertificate.notBefore.toString(),
                serverCertificate.notAfter.toString(),
                publicKeyHash.joinToString(" ") {
                    // Masking with 0xff maps a signed byte to 0..255, so byte -1 becomes 255 and
                    // prints as "FF".
                    Integer.toHexString(it.toInt() and 0xff).uppercase().let { hex ->
                        if (hex.length == 2) hex else "$hex"
                    }
                }
            ))
    }

    /**
     * Keeps the factory and its trust manager together so OkHttp always receives a matching pair.
     */
    data class Context(val socketFactory: SSLSocketFactory, val trustManager: CustomTrustManager)

    /**
     * Exposes only the subscription side; emitting stays private to addPendingCertificate.
     */
    val onUntrustedCertificatePrompt: Slot<CertificateInfo> get() = emitUntrustedCertificatePrompt.slot
    companion object {
        private val strings = Array(40) { "" }
    }

    private object KeystoreSettingsStrings {
        val strings = Array(3) { "" }
    }
}
