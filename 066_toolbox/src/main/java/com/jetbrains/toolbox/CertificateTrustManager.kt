/*
 * Builds a TLS trust setup from the certificates in a keystore file named by the settings, and
 * rebuilds it whenever the settings change. The result lives in one shared field that client
 * configuration and trust checks both read. Certificates sent to the approval path are filtered
 * against rejected fingerprints and their validity dates, parked in a map under a short key and
 * published as events. A later decision for that key either records the fingerprint as rejected or
 * writes the certificate into the keystore file and rebuilds the setup. Log, protocol and
 * keystore-type texts come from a string table built when the companion is first used.
 */
package com.jetbrains.toolbox

import d.JS
import d.b.M2
import d.b.a.M8
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * Manages TLS certificate trust for HTTP connections.
 *
 * The trust configuration combines the platform trust store with the certificates of a
 * user keystore and can be installed into an HTTP client via [configureHttpClient].
 * Certificates that are not trusted are collected and published for user approval;
 * the decision is applied with [updateTrust].
 */
class CertificateTrustManager(private val settings: SettingsManager) {
    /**
     * Stays null until the first successful load; a failed load leaves the previous value in
     * place, so clients keep the last working setup.
     */
    private var trustConfig: TlsConfig? = null
    /**
     * Holds certificates waiting for a decision, keyed by the key built in handleCertificate;
     * updateTrust removes each entry on its first decision.
     */
    private val trustedCertificates = mutableMapOf<String, X509Certificate>()
    /**
     * Text form of the hash of each rejected certificate's encoding, kept only in memory.
     */
    private val blockedFingerprints = mutableSetOf<String>()
    private val certificateFlow = EventPublisher<ConnectionInfo>()

    /**
     * Loading here means a setup exists before any client is configured; the subscription rebuilds
     * it after every settings change.
     */
    init {
        loadTrustedKeyStore()
        settings.settingsChanges.subscribe {
            loadTrustedKeyStore()
        }
    }

    /**
     * Configures an HTTP client with the custom TrustManager and SocketFactory.
     */
    fun configureHttpClient(httpClient: JS) {
        // Without a loaded setup the client is left unchanged, and errors are logged rather than
        // thrown.
        try {
            trustConfig?.let { config ->
                httpClient.a(config.socketFactory, config.config as X509TrustManager)
            }
        } catch (t: Throwable) {
            Logger.error(t, strings[41])
        }
    }

    /**
     * Collects the configured keystore's X.509 entries that are currently valid, then builds a
     * fresh SSL context and socket factory around them; runs at start, on each settings change and
     * after an accepted certificate.
     */
    private fun loadTrustedKeyStore() {
        try {
            val builder = M2()
            builder.a()

            val settingsData = settings.settingsData()
            // An absent or empty path, or a file that does not exist, skips this block, so the
            // context is built without keystore entries.
            settingsData.schedule.trustStore?.path?.takeIf { it.isNotEmpty() }?.let {
                val cacerts = File(it)
                if (cacerts.exists()) {
                    Logger.b(strings[34] + cacerts)
                    // A missing password becomes an empty char array rather than null.
                    val password = (settingsData.schedule.trustStore?.password ?: "")
                    val ks = KeyStore.getInstance(cacerts, password.toCharArray())
                    val aliases = ks.aliases()
                    for (alias in aliases) {
                        val cert = ks.getCertificate(alias)
                        if (cert is X509Certificate) {
                            try {
                                // checkValidity throws for an expired or not yet valid
                                // certificate; the catch drops only that entry and the loop goes
                                // on.
                                cert.checkValidity()
                                Logger.b(strings[7] + alias + strings[11] + cert.subjectDN + ')')
                                builder.a(cert)
                            } catch (t: Throwable) {
                                Logger.info(strings[22] + t.message)
                            }
                        } else {
                            Logger.c(strings[26] + alias + strings[14])
                        }
                    }
                }
            }

            val certificates = builder.b()
            val pinningManager = PinningTrustManager(certificates.a(), this)
            // The key manager, trust manager and socket factory come from one context, so
            // configureHttpClient installs a matching pair.
            val kmf = M8.a(null, null, emptyArray())
            val sslCtx = SSLContext.getInstance(strings[43])
            sslCtx.init(arrayOf(kmf), arrayOf(pinningManager), SecureRandom())
            val sf = sslCtx.socketFactory
            trustConfig = TlsConfig(sf, pinningManager)
        } catch (t: Throwable) {
            Logger.error(t, strings[20])
        }
    }

    /**
     * Applies the decision for a certificate awaiting approval: a rejected certificate is
     * remembered by its fingerprint, an accepted one is stored in the user keystore and the
     * trust configuration is reloaded.
     */
    fun updateTrust(alias: String, accept: Boolean) {
        // An unknown or already decided key only logs and returns, with no change.
        val cert: X509Certificate = trustedCertificates.remove(alias) ?: run {
            Logger.c(strings[1] + alias)
            return
        }

        if (!accept) {
            // Uses the same text form that handleCertificate checks, so later calls with this
            // certificate return early.
            blockedFingerprints.add(FileUtils.bytesToText(FileUtils.hashBytes(cert.encoded)))
            Logger.info(strings[8] + alias + strings[9])
        } else {
            try {
                Logger.info(strings[30] + alias + strings[0] + cert)
                val cacertsFileName = settings.settingsData().schedule.trustStore?.path ?: ""
                val configuredFile = File(cacertsFileName)
                // without a usable configured keystore, one next to the settings file is used
                val cacerts = if (cacertsFileName.isNotEmpty() && configuredFile.exists()) configuredFile else FileUtils.resolveFile(settings.settingsFile.parentFile, strings[27]).also { runBlocking { settings.updateTrustStorePath(it, cacertsFileName) } }
                val password = (settings.settingsData().schedule.trustStore?.password ?: "").toCharArray()
                // An existing file is opened with the configured password; otherwise an empty
                // keystore is created with the same password, so the next load can open it.
                val ks = if (cacerts.exists()) KeyStore.getInstance(cacerts, password) else KeyStore.getInstance(strings[23]).apply { load(null, password) }
                // An entry that already has this alias is replaced.
                ks.setCertificateEntry(alias, cert)
                // FileOutputStream truncates the file, so the whole keystore, old entries
                // included, is rewritten from ks.
                FileOutputStream(cacerts).use { fos ->
                    ks.store(fos, password)
                }
                loadTrustedKeyStore()
            } catch (ex: Throwable) {
                Logger.c(ex, strings[29] + alias)
            }
        }
    }

    /**
     * Returns true if the given certificate is among the accepted issuers of the current trust configuration.
     */
    fun isTrustedCertificate(cert: X509Certificate): Boolean {
        // Any missing link yields false; only exact equality with an accepted issuer counts, so a
        // leaf signed by a trusted issuer is not itself reported.
        val cfg = trustConfig ?: return false
        val pinned = cfg.config ?: return false
        val delegate = pinned.delegate ?: return false
        return delegate.acceptedIssuers?.contains(cert) == true
    }

    /**
     * Keeps a certificate for approval and publishes its details, unless it was rejected
     * before or is outside its validity period.
     */
    suspend fun handleCertificate(cert: X509Certificate) {
        val rawKey = cert.encoded
        val fingerprint = FileUtils.hashBytes(rawKey)

        if (blockedFingerprints.contains(FileUtils.bytesToText(fingerprint))) {
            return
        }

        val now = Instant.now()
        // A certificate whose notAfter passed an hour ago, or whose notBefore is tomorrow, is
        // logged and dropped without being parked or published.
        if (cert.notAfter.toInstant().isBefore(now) || cert.notBefore.toInstant().isAfter(now)) {
            Logger.info(strings[19] + cert.subjectDN.name + strings[28] + cert.notBefore + strings[10] + cert.notAfter)
            return
        }

        // If the cleaned subject is "example.org" and the fingerprint text begins "3fa29c01b", the
        // key is "example-3fa29c01"; the same certificate seen again overwrites its entry under
        // the same key.
        val cn = Regex(strings[39]).replace(cert.subjectDN.name, "").lowercase(Locale.getDefault())
        val cacheKey = cn.take(7) + "-" + FileUtils.bytesToText(fingerprint).take(8)
        trustedCertificates[cacheKey] = cert
        Logger.info(strings[37] + cacheKey)

        val connectionInfo = ConnectionInfo(
            cacheKey = cacheKey,
            cnSubject = cert.subjectDN.name,
            cnIssuer = cert.issuerDN.name,
            validityStart = cert.notBefore.toString(),
            validityEnd = cert.notAfter.toString(),
            fingerprint = fingerprint.joinToString(separator = " ", transform = { (it.toInt() and 0xFF).toString(16).padStart(2, '0') })
        )
        // The certificate is parked before publishing, so a decision made by a listener finds its
        // entry.
        certificateFlow.emit(connectionInfo)
    }

    /**
     * Provides the details of certificates awaiting approval.
     */
    fun getCertificateFlow(): EventStream<ConnectionInfo> = certificateFlow.stream()

    private companion object {
        /** String constants, stored scrambled and decoded once when the class is loaded. */
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // Two passes with different keys and starting chunk lengths fill the 45 slots, and the
            // unchecked cast below assumes every slot was filled.
            val table = arrayOfNulls<String>(45)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = 2
            var position = -1
            var key = 84
            var secondPart = false
            // After each chunk, the character that follows gives the next chunk's length; the end
            // of the first pass switches to the second pass's settings, and the end of the second
            // pass stops the loop.
            while (true) {
                position++
                table[index++] = unscramble(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    // each following chunk is prefixed by its length
                    chunkLength = data[position].code
                } else if (secondPart) {
                    break
                } else {
                    data = ""
                    length = "".length
                    chunkLength = 3
                    position = -1
                    key = 74
                    secondPart = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-character chunks get an extra XOR with 0x70 before unscrambling.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is XORed with the key; with key 84,
                // position 0 uses 84 xor 127 = 43.
                val mask = when (i % 7) {
                    0 -> 127
                    1 -> 95
                    2 -> 67
                    3 -> 124
                    4 -> 124
                    5 -> 48
                    else -> 112
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal strings share one object.
            return String(chars).intern()
        }
    }
}
