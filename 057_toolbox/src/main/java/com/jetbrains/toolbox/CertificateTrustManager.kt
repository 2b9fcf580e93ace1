/*
 * Keeps an SSL configuration whose trust is built from a key store file named in the settings, and
 * lets a user accept or reject server certificates one at a time. loadTrustStore rebuilds
 * trustContext at construction and on every settings emission, and configureClient and isTrusted
 * read whatever it last built. submitCertificate files a currently valid, not-rejected certificate
 * under a derived alias and emits its details. resolveCertificate then takes that alias: it either
 * writes the certificate into the key store file and reloads, or records its hash so later
 * submissions are ignored.
 */
package com.jetbrains.toolbox

import c.a.BR
import com.jetbrains.toolbox.model.KeyStoreConfig
import d.JU
import d.b.M4
import d.b.a.M_
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Locale
import javax.net.ssl.SSLContext
import org.tinylog.kotlin.Logger

class CertificateTrustManager(private val settings: SettingsManager) {

    /**
     * Emits one ServerInfo per certificate that passes the rejection and validity checks in
     * submitCertificate.
     */
    private val pendingRequests = Signal<ServerInfo>()

    /**
     * Null until a load succeeds; because it is assigned last, a failed reload keeps the previous
     * value.
     */
    private var trustContext: SslConfig? = null

    /**
     * Holds certificates awaiting a decision, keyed by alias; resolveCertificate removes the entry
     * either way, so each alias can be resolved only once.
     */
    private val acceptedCertificates = mutableMapOf<String, X509Certificate>()

    /**
     * Lives only in memory, so rejections are forgotten when this object is recreated.
     */
    private val rejectedHashes = mutableSetOf<String>()

    /**
     * Does nothing while trustContext is null; any exception from the client call is logged, not
     * thrown.
     */
    fun configureClient(httpClient: JU) {
        runCatching {
            trustContext?.let { context ->
                httpClient.a(context.socketFactory, context.config)
            }
        }.onFailure {
            Logger.error(it, strings[16])
        }
    }

    init {
        loadTrustStore()
        // Each settings emission, for example a changed key store path or password, reloads the
        // trust store.
        settings.settingsFlow.subscribe {
            BR.a {
                loadTrustStore()
            }
        }
    }

    private fun loadTrustStore() {
        runCatching {
            val context = M4().apply { a() }

            val metadata = settings.metadata
            val keyStorePath = metadata.timing.a()?.path
            // A missing or empty path, or a path to an absent file, builds the context without any
            // key store certificates.
            if (!keyStorePath.isNullOrEmpty()) {
                val providedStore = File(keyStorePath)
                if (providedStore.exists()) {
                    Logger.b("${strings[33]}${providedStore}")
                    val keyStoreConfig: KeyStoreConfig? = metadata.timing.a()
                    // A missing password becomes an empty char array; this overload detects the
                    // store type from the file.
                    KeyStore.getInstance(
                        providedStore,
                        ((keyStoreConfig?.password) ?: "").toCharArray()
                    ).run {
                        aliases().iterator().forEach {
                            val cert = getCertificate(it)
                            if (cert is X509Certificate) {
                                // checkValidity throws for expired or not-yet-valid certificates,
                                // so those are logged and not passed to context.a.
                                runCatching {
                                    cert.checkValidity()
                                    Logger.b(
                                        "${strings[1]}${it}${strings[13]}${cert.subjectDN})"
                                    )
                                    context.a(cert)
                                }.onFailure {
                                    Logger.info("${strings[12]}${it.message}")
                                }
                            } else {
                                Logger.c("${strings[6]}$it${strings[34]}")
                            }
                        }
                    }
                }
            }

            val keyStore = context.b().run {
                CertificateCheckingTrustManager(this.a(), this@CertificateTrustManager)
            }
            val km = arrayOf(M_.a(null, null, emptyArray()))
            // The same trust manager instance goes into the SslConfig, so configureClient and
            // isTrusted see the one the socket factory uses.
            val customTrustManager = SSLContext.getInstance(strings[5]).apply {
                init(km, arrayOf(keyStore), SecureRandom())
            }.run { this to keyStore }
            trustContext = SslConfig(customTrustManager.first.socketFactory, customTrustManager.second)
        }.onFailure {
            Logger.error(it, strings[26])
        }
    }

    fun resolveCertificate(alias: String, accept: Boolean) {
        val certificate = acceptedCertificates.remove(alias)
        if (certificate == null) {
            // An unknown or already-resolved alias is only logged.
            Logger.c("${strings[23]}$alias")
        } else if (accept) {
            runCatching {
                Logger.info("${strings[32]}$alias${strings[0]}$certificate")
                val providedStore =
                    settings.metadata.timing.a()?.path ?: ""
                val file: File = File(providedStore).let {
                    // Without an existing configured file, a file beside the settings file is used
                    // and the settings path is pointed at it, so later loads read it.
                    if (providedStore.isNotEmpty() && it.exists()) {
                        it
                    } else {
                        val keyStore = settings.file.parentFile.childFile(strings[3])
                        BR.a {
                            settings.metadata.timing.a { currentConfig ->
                                currentConfig.copy(path = keyStore.absolutePath)
                            }
                        }
                        return@let keyStore
                    }
                }

                val keyStoreConfig: KeyStoreConfig? = settings.metadata.timing.a()
                val pass: CharArray = ((keyStoreConfig?.password) ?: "").toCharArray()

                // A new file gets an empty store of the type from the string table, initialised
                // with load(null, pass).
                val keyStore: KeyStore = if (file.exists()) {
                    KeyStore.getInstance(file, pass)
                } else {
                    KeyStore.getInstance(strings[17]).apply {
                        load(null, pass)
                    }
                }
                keyStore.setCertificateEntry(alias, certificate)

                // Rewrites the whole file with the same password, including the new entry.
                file.run {
                    // then save it to a file
                    FileOutputStream(this).use {
                        keyStore.store(it, pass)
                    }
                }

                // Reloads so the accepted certificate is included in trustContext.
                loadTrustStore()
            }.onFailure {
                Logger.c(it, "${strings[36]}$alias")
            }
        } else {
            // Uses the same hash-string form that submitCertificate checks.
            rejectedHashes.add(certificate.encoded.computeHash().bytesToString())
            Logger.info("${strings[43]}$alias${strings[27]}")
        }
    }

    fun isTrusted(certificate: X509Certificate): Boolean {
        // Returns false when there is no context; otherwise it tests membership by certificate
        // equality.
        return trustContext?.config?.delegate?.acceptedIssuers?.contains(certificate) == true
    }

    suspend fun submitCertificate(certificate: X509Certificate) {
        val hash = certificate.encoded.computeHash()

        if (!rejectedHashes.contains(hash.bytesToString())
        ) {
            val now = Instant.now()
            // Accepts only when now lies between notBefore and notAfter, both ends inclusive.
            if (!certificate.notAfter.toInstant().isBefore(now) && !certificate.notBefore.toInstant().isAfter(
                    now
                )
            ) {
                // Removes regex matches from the subject name, lowercases it, keeps seven
                // characters, then adds eight hash characters: a cleaned subject "myserver" gives
                // "myserve-" plus those eight. Resubmitting the same certificate yields the same
                // alias, overwrites the entry and emits again.
                val alias =
                    certificate.subjectDN.name.replace(strings[21].toRegex(), "").lowercase(Locale.getDefault())
                        .take(7) + "-${hash.bytesToString().take(8)}"
                acceptedCertificates[alias] = certificate

                Logger.info("${strings[14]}$alias")
                pendingRequests.emit(
                    ServerInfo(
                        alias,
                        certificate.subjectDN.name,
                        certificate.issuerDN.name,
                        certificate.notBefore.toString(),
                        certificate.notAfter.toString(),
                        hash.joinToString(" ") {
                            "%02x".format(it)
                        }
                    )
                )
            } else {
                Logger.info("${strings[7]}${certificate.subjectDN.name}${strings[44]}${certificate.notBefore}${strings[37]}${certificate.notAfter}")
            }
        }
    }

    fun getPendingCertificates(): Subscribable<ServerInfo> = pendingRequests.asSubscribable()

    private companion object {
        // Built once when the companion object is initialised; code reads entries by fixed index.
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table, read in two length-prefixed parts.
        private fun decodeStrings(): Array<String> {
            val decoded = Array(45) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 2
            var position = -1
            var key = 49
            var secondPart = false
            while (true) {
                // Reads the chunk of chunkLength characters after position, then takes the
                // character just after that chunk as the next chunk's length. When a part runs
                // out, the loop switches to the second part with its own initial length and key,
                // and stops after the second part.
                position++
                decoded[index++] = unmask(key, mask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunkLength = 22
                position = -1
                key = 44
                secondPart = true
            }
            return decoded
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-character chunks get this extra XOR before unmasking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles through seven values by character index, and each character is
                // XORed with key XOR salt.
                val salt = when (i % 7) {
                    0 -> 103
                    1 -> 64
                    2 -> 11
                    3 -> 93
                    4 -> 47
                    5 -> 114
                    else -> 24
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
