/*
 * Maintains the TLS setup for HTTP clients by building an SSLContext whose trust manager is seeded
 * with the valid X.509 certificates from a configured keystore file, and rebuilds it whenever
 * settings change. Certificates passed to submitCertificate are filtered by rejected fingerprint
 * and validity window, then held under a derived alias and published as ConnectionDetails through
 * pendingCertificates. resolveCertificate either records the fingerprint as rejected or writes the
 * certificate into a keystore file and rebuilds the context. configureHttpClient applies the
 * latest context to a client.
 */
package com.jetbrains.toolbox

import c.a.BP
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
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import org.tinylog.kotlin.Logger

class CertificateTrustManager(private val settingsManager: SettingsManager) {

    /**
     * Certificates awaiting a decision, keyed by alias. Resubmitting the same certificate produces
     * the same alias and overwrites the entry.
     */
    private val trustedCertificates = mutableMapOf<String, X509Certificate>()
    /**
     * Fingerprint strings of declined certificates. They are held only in memory, so submissions
     * of those certificates are ignored for the lifetime of this instance.
     */
    private val rejectedFingerprints = mutableSetOf<String>()
    /**
     * Stays null until the first rebuild succeeds. A failed rebuild leaves the previous value in
     * place.
     */
    private var sslConfig: SslConfig? = null

    init {
        // Runs before certificateRequests further down is initialized, because properties
        // initialize in declaration order. rebuildSslContext does not touch that property.
        rebuildSslContext()
        settingsManager.settingsChanges.subscribe {
            rebuildSslContext()
        }
    }

    private val certificateRequests = StateHolder<ConnectionDetails>()

    fun configureHttpClient(client: JS) {
        try {
            // If no context has been built yet, the client is left unchanged.
            val config = sslConfig ?: return

            client.a(config.socketFactory, config.options)
        } catch (t: Throwable) {
            Logger.error(t, strings[21])
        }
    }

    private fun rebuildSslContext() {
        try {
            val trustManagerFactory = M2()
            trustManagerFactory.a()

            // Keystore certificates are loaded only when the path is non-empty and the file
            // exists. Otherwise the factory receives no extra certificates.
            settingsManager.snapshot.downloadSettings.trustStore?.key?.let { path ->
                if (path.isNotEmpty()) {
                    val keystoreFile = File(path)

                    if (keystoreFile.exists()) {
                        Logger.b(strings[39] + keystoreFile)

                        // A missing password becomes an empty char array, and the same rule is
                        // used when saving.
                        val password = settingsManager.snapshot.downloadSettings.trustStore?.value?.toCharArray() ?: "".toCharArray()

                        val keyStore = KeyStore.getInstance(keystoreFile, password)

                        for (alias in keyStore.aliases()) {
                            val certificate = keyStore.getCertificate(alias)

                            // X.509 entries whose validity check passes are added. Expired or
                            // not-yet-valid ones are logged and skipped. Entries of any other type
                            // fall through to the log line below.
                            if (certificate is X509Certificate) {
                                try {
                                    certificate.checkValidity()
                                    Logger.b(strings[20] + alias + strings[4] + certificate.subjectDN + ')')
                                    trustManagerFactory.a(certificate)
                                    continue
                                } catch (e: Throwable) {
                                    Logger.info(strings[14] + e.message)
                                    continue
                                }
                            }
                            Logger.c(strings[11] + alias + strings[34])
                        }
                    }
                }
            }

            val trustManager = DelegatingTrustManager(trustManagerFactory.b().a(), this)

            val keyManager = M8.a(null, null)

            val sslContext = SSLContext.getInstance(strings[41])

            sslContext.init(arrayOf<KeyManager>(keyManager), arrayOf<TrustManager>(trustManager), SecureRandom())

            // Reached only if every step above succeeds, because any exception skips this
            // assignment.
            sslConfig = SslConfig(sslContext.socketFactory, trustManager)
        } catch (t: Throwable) {
            Logger.error(t, strings[24])
        }
    }

    fun resolveCertificate(alias: String, trust: Boolean) {
        // The entry is removed before the decision is applied, so each alias resolves at most
        // once. A later call for the same alias only logs and returns.
        val trustedCertificate = trustedCertificates.remove(alias)

        if (trustedCertificate == null) {
            Logger.c(strings[16] + alias)
            return
        }

        if (!trust) {
            // Uses the same fingerprint string form as submitCertificate, so the check there
            // matches this entry.
            val fingerprint = bytesToString(digestBytes(trustedCertificate.encoded))
            rejectedFingerprints.add(fingerprint)
            Logger.info(strings[25] + alias + strings[7])
            return
        }

        try {
            Logger.info(strings[0] + alias + strings[42] + trustedCertificate)

            val keystorePath = settingsManager.snapshot.downloadSettings.trustStore?.key ?: ""
            // The configured keystore is used if it exists. Otherwise a file is resolved in the
            // settings directory, and the settings are updated to point to it.
            val targetKeystoreFile = File(keystorePath).let { configured ->
                if (keystorePath.isNotEmpty() && configured.exists()) {
                    configured
                } else {
                    val file = resolveFile(settingsManager.settingsFile.parentFile, strings[29])

                    BP.a {
                        settingsManager.snapshot {
                            downloadSettings = downloadSettings.apply {
                                this.trustStorePath = file.path
                            }
                        }
                    }

                    file
                }
            }
            val password = settingsManager.snapshot.downloadSettings.trustStore?.value?.toCharArray() ?: "".toCharArray()
            // An existing file is loaded with the password. If there is none, a new empty keystore
            // of the named type is created.
            val keyStore = if (targetKeystoreFile.exists()) {
                KeyStore.getInstance(targetKeystoreFile, password)
            } else {
                KeyStore.getInstance(strings[38]).apply {
                    this.load(null, password)
                }
            }

            keyStore.setCertificateEntry(alias, trustedCertificate)

            // Overwrites the whole file with the keystore contents. The rebuild that follows makes
            // the added certificate trusted.
            FileOutputStream(targetKeystoreFile).use {
                keyStore.store(it, password)
            }

            rebuildSslContext()
        } catch (t: Throwable) {
            // On failure the certificate is already gone from the pending map, so it is not
            // retried.
            Logger.c(t, strings[5] + alias)
        }
    }

    fun isTrusted(certificate: X509Certificate): Boolean {
        // Returns false when no context exists. Otherwise it checks membership among the
        // delegate's accepted issuers.
        return sslConfig?.options?.delegate?.acceptedIssuers?.contains(certificate) ?: false
    }

    suspend fun submitCertificate(certificate: X509Certificate) {
        val fingerprint = digestBytes(certificate.encoded)

        if (rejectedFingerprints.contains(bytesToString(fingerprint))) return

        val now = Instant.now()

        // A certificate outside its validity window at the current instant is logged and never
        // queued.
        if (certificate.notAfter.toInstant().isBefore(now) || certificate.notBefore.toInstant().isAfter(now)) {
            Logger.info(strings[35] + certificate.subjectDN.name + strings[32] + certificate.notBefore + strings[19] + certificate.notAfter)
            return
        }

        // The alias is the cleaned, lowercased subject cut to 7 characters, a dash, and the first
        // 8 characters of the fingerprint string. For example, a cleaned subject "abcdefghij" with
        // fingerprint string "0123456789ab" gives "abcdefg-01234567".
        val alias = certificate.subjectDN.name.replace(Regex(strings[26]), "").lowercase(Locale.getDefault()).take(7) + '-' + bytesToString(fingerprint).take(8)
        trustedCertificates[alias] = certificate
        Logger.info(strings[1] + alias)

        // The fingerprint is shown as space-separated hex pairs of the raw digest bytes.
        val details = ConnectionDetails(
            alias,
            certificate.subjectDN.name,
            certificate.issuerDN.name,
            certificate.notBefore.toString(),
            certificate.notAfter.toString(),
            fingerprint.joinToString(" ", transform = Byte::toHexPair)
        )

        certificateRequests.dispatch(details)
    }

    val pendingCertificates: ObservableState<ConnectionDetails>
        get() = certificateRequests.emitter

    companion object {
        /**
         * Filled once, when the companion object initializes.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the encoded string table in two passes with different keys.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(45)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u001d'.code
            var position = -1
            var key = 115
            var secondPass = false
            while (true) {
                position++
                table[index++] = decode(key, unmask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPass) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = '\u001a'.code
                position = -1
                key = 50
                secondPass = true
            }
            return table as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only values shorter than two characters get bit 0x10 flipped on their first
                // character. Longer values are returned unchanged.
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 over the character index and is combined with the
                // pass key by XOR.
                val mask = when (i % 7) {
                    0 -> 22
                    1 -> 113
                    2 -> 51
                    3 -> 67
                    4 -> 54
                    5 -> 3
                    else -> 16
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share a single instance.
            return String(chars).intern()
        }
    }
}
