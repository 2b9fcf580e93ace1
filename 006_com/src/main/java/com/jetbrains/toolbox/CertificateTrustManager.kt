/*
 * Keeps a TLS trust setup built from the key store named in the settings, and lets the user accept
 * or reject server certificates that are not yet trusted. reloadKeyStore reads the valid X.509
 * entries into a trust manager and SSL context and stores the result in sslSocketHolder, which
 * configureHttpClient and isTrusted read. onCertificateReceived holds each new, currently valid
 * certificate in the certificates map under a generated alias and emits its details.
 * setCertificateAccepted then either records the certificate's hash so it is skipped later, or
 * writes it into the key store file and rebuilds the context.
 */
package com.jetbrains.toolbox

import d.JS
import d.b.M2
import d.b.a.M8
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class CertificateTrustManager(
    private val settingsManager: SettingsManager,
) {
    /**
     * Stays null until a reload succeeds; a failed reload keeps the previous value.
     */
    private var sslSocketHolder: TlsContext? = null

    /**
     * Certificates waiting for a decision, keyed by the alias built in onCertificateReceived; an
     * entry is removed when setCertificateAccepted handles it.
     */
    private val certificates = mutableMapOf<String, X509Certificate>()

    // hashes of certificates the user has rejected
    private val trustedHashes = mutableSetOf<String>()
    private val certificateFlow = CertificateFlowHolder<CertificateInfo>()

    /**
     * The context is built once at construction and again whenever the settings change, so a new
     * key store path or password takes effect without a restart.
     */
    init {
        reloadKeyStore()
        settingsManager.changesFlow.collect { reloadKeyStore() }
    }

    /**
     * Does nothing while no context has been built yet; any exception from the client call is
     * logged rather than thrown.
     */
    fun configureHttpClient(httpClient: JS) {
        runCatching {
            sslSocketHolder?.apply {
                httpClient.a(sslSocketFactory, options)
            }
        }.onFailure {
            Logger.error(it, strings[38])
        }
    }

    /**
     * Entries that fail checkValidity are logged and skipped, so an expired certificate in the
     * store is never trusted. A missing file or a blank path still yields a context without the
     * store's certificates. The password falls back to empty when none is set.
     */
    private fun reloadKeyStore() {
        runCatching {
            val trust = M2()
            trust.a()

            val keyStoreConfig = settingsManager.snapshot()
            keyStoreConfig.updateCheck.keyStore?.path?.takeIf { it.isNotEmpty() }?.let { path ->
                val file = File(path)
                if (file.exists()) {
                    Logger.b("${strings[13]}$file")
                    val password = keyStoreConfig.updateCheck.keyStore?.password ?: ""
                    val keyStore = KeyStore.getInstance(file, password.toCharArray())
                    keyStore.aliases().iterator().forEach { alias ->
                        val cert = keyStore.getCertificate(alias)
                        (cert as? X509Certificate)?.let { x509 ->
                            runCatching {
                                x509.checkValidity()
                                Logger.b("${strings[5]}$alias${strings[2]}${x509.subjectDN})")
                                trust.a(x509)
                            }.onFailure {
                                Logger.info("${strings[22]}${it.message}")
                            }
                        } ?: Logger.c("${strings[34]}$alias${strings[11]}")
                    }
                }
            }

            val trustConfig = trust.b()
            // Passing this lets the trust manager reach back into this class, for example to
            // report an unknown certificate.
            val trustManager = CertTrustManager(trustConfig.a(), this)
            val keyManager = M8.a(null, null, emptyArray())

            val context = SSLContext.getInstance(strings[17])
            context.init(arrayOf(keyManager), arrayOf(trustManager), SecureRandom())
            val factory = context.socketFactory
            sslSocketHolder = TlsContext(factory, trustManager)
        }.onFailure {
            Logger.error(it, strings[14])
        }
    }

    /**
     * Works only on aliases still pending; a second call for the same alias finds nothing, logs it
     * and returns.
     */
    fun setCertificateAccepted(alias: String, accepted: Boolean) {
        val cert = certificates.remove(alias)
        if (cert == null) {
            Logger.c("${strings[15]}$alias")
            return
        }

        // Rejection stores only the MD5 hash as text, so the same certificate is ignored by later
        // onCertificateReceived calls.
        if (!accepted) {
            val hash = md5Hash(cert.encoded)
            trustedHashes.add(hash.bytesToString())
            Logger.info("${strings[10]}$alias${strings[29]}")
            return
        }

        runCatching {
            Logger.info("${strings[6]}$alias${strings[39]}$cert")

            val updateKeystorePath = settingsManager.snapshot().updateCheck.keyStore?.path ?: ""
            var keystoreFile = File(updateKeystorePath)

            // With no usable path configured, a new key store file is placed in the settings
            // file's folder and its path is saved to the settings before it is written.
            if (updateKeystorePath.isEmpty() || !keystoreFile.exists()) {
                val parent = settingsManager.file.parentFile
                val newKeystoreFile = resolveChild(parent, strings[20])
                // store the new truststore location in the settings
                runBlocking {
                    settingsManager.updateKeyStorePath(updateKeystorePath, newKeystoreFile.path)
                }
                keystoreFile = newKeystoreFile
            }

            val password = settingsManager.snapshot().updateCheck.keyStore?.password ?: ""
            // An existing file is opened with the configured password; otherwise an empty store of
            // the named type is created and saved with that password.
            val keystore = if (keystoreFile.exists()) {
                KeyStore.getInstance(keystoreFile, password.toCharArray())
            } else {
                KeyStore.getInstance(strings[32]).apply {
                    load(null, password.toCharArray())
                }
            }

            keystore.setCertificateEntry(alias, cert)
            keystoreFile.outputStream().use { keystore.store(it, password.toCharArray()) }

            // Rebuilding the context makes the newly stored certificate trusted at once.
            reloadKeyStore()
        }.onFailure {
            Logger.c(it, "${strings[33]}$alias")
        }
    }

    fun isTrusted(cert: X509Certificate): Boolean {
        // Returns false when no context, trust manager or issuer list is available.
        return sslSocketHolder?.options?.trustManager?.acceptedIssuers?.let { cert in it } ?: return false
    }

    /**
     * Rejected certificates and those outside their validity window are dropped before anything is
     * stored or emitted.
     */
    suspend fun onCertificateReceived(cert: X509Certificate) {
        val fingerprint = md5Hash(cert.encoded)
        if (fingerprint.bytesToString() in trustedHashes) return

        val now = Instant.now()
        val notAfter = cert.notAfter.toInstant()
        val notBefore = cert.notBefore.toInstant()
        if (notAfter.isBefore(now) || notBefore.isAfter(now)) {
            val logEntry = buildString {
                append(strings[8])
                append("${cert.subjectDN.name}${strings[27]}${cert.notBefore}${strings[44]}${cert.notAfter}")
            }
            Logger.info(logEntry)
            return
        }

        @Suppress("DEPRECATION")
        val name = cert.subjectDN.name.replace(Regex(strings[19]), "").toLowerCase()
        // Example: a cleaned name "examplehost" and hash text starting "9f3c21ab77" give
        // "example-9f3c21ab". Two certificates that produce the same id overwrite each other in
        // the map.
        val id = "${name.take(7)}-${fingerprint.bytesToString().take(8)}"
        certificates[id] = cert
        Logger.info("${strings[23]}$id")

        // The fingerprint shown is the MD5 bytes as lowercase hex pairs joined by spaces, e.g.
        // bytes 0x0A and 0xFF become "0a ff".
        certificateFlow.emit(
            CertificateInfo(
                alias = id,
                subject = cert.subjectDN.name,
                issuer = cert.issuerDN.name,
                notBefore = "${cert.notBefore}",
                notAfter = "${cert.notAfter}",
                fingerprint = fingerprint.joinToString(" ") { it.hex() },
            )
        )
    }

    fun getCertificates(): Deferred<CertificateInfo> = certificateFlow.flow()

    companion object {
        private val strings: Array<String> = decodeStrings()

        // the string table is stored as two length-prefixed blocks, each with its own key
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(45)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = ','.code
            var position = -1
            var key = 6
            var lastBlock = false
            while (true) {
                position++
                val chunk = data.substring(position, position + chunkLength)
                result[index++] = xorDecode(key, toXorChars(chunk))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '('.code
                position = -1
                key = 115
                lastBlock = true
            }
            return result as Array<String>
        }

        private fun toXorChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A one-character chunk gets its single character XORed with 0x56 before the shared
            // decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters and is combined with the block's key, so
                // the same character decodes differently depending on its position.
                val mask = when (i % 7) {
                    0 -> 79
                    1 -> 66
                    2 -> 104
                    3 -> 85
                    4 -> 32
                    5 -> 64
                    else -> 86
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Masking with 0xFF turns a negative byte into 0..255 first, e.g. -1 becomes 255 and
        // prints as "ff", and 0x3A prints as "3a".
        private fun Byte.hex(): String {
            val hexDigits = "0123456789abcdef"
            val cast = toInt() and 0xFF
            return "${hexDigits[cast shr 4]}${hexDigits[cast and 0xF]}"
        }
    }
}
