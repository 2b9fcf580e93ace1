/*
 * Keeps a keystore of extra trusted certificates and builds an SSL context from it. initTrust runs
 * at construction and again on every settings state change. It loads each valid X.509 entry from
 * the keystore file at state.logFile, using state.secret as the password, and stores a
 * PinningTrustManager with its socket factory in trustHolder. addCertificate records an offered
 * certificate under a derived alias and notifies listeners. removeCertificate then either
 * remembers its fingerprint as declined or writes it into the keystore and rebuilds trust.
 */
package com.jetbrains.toolbox

import c.J6
import c.b.M5
import c.b.a.M_
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.tinylog.a.W9

class CertificateStore(private val settings: SettingsManager) {
    /**
     * Stays null until initTrust first succeeds, and applyTrust and isTrusted do nothing while it
     * is null.
     */
    private var trustHolder: SslConfig? = null
    /**
     * Offered certificates waiting for a decision in removeCertificate; adding one under an
     * existing alias replaces the earlier entry.
     */
    private val certificatesByAlias = mutableMapOf<String, X509Certificate>()
    /**
     * Holds fingerprint texts of declined certificates, and addCertificate ignores any certificate
     * whose fingerprint is in this set.
     */
    private val trustedHashes = mutableSetOf<String>()

    init {
        // Trust is built once before subscribing, so it exists from the start; the subscription
        // also fires after removeCertificate calls modifyState.
        initTrust()
        settings.observeStateChanges().subscribe { initTrust() }
    }

    /**
     * This is initialized after the init block has run, so initTrust must not touch it.
     */
    private val certificateList = ListenerRegistry<CertificateInfo>()

    val certificates: Observable<CertificateInfo>
        get() = certificateList.view

    fun applyTrust(clientBuilder: J6) {
        // On failure the error is logged and the client builder is left unchanged.
        runCatching {
            trustHolder?.apply {
                clientBuilder.a(socketFactory, settings as X509TrustManager)
            }
        }.onFailure {
            W9.i.d(it, strings[36])
        }
    }

    private fun initTrust() {
        runCatching {
            val trusted = M5().apply { a() }

            val state = settings.state
            // With an empty path or a missing file no entries are loaded, and the trust manager is
            // built from whatever trusted already holds.
            state.logFile.apply {
                if (isNotEmpty()) {
                    File(this).apply {
                        if (exists()) {
                            W9.i.c(strings[39] + this)
                            // The password comes from the same state snapshot as the path.
                            KeyStore.getInstance(this, state.secret.toCharArray()).apply {
                                aliases().iterator().forEach { alias ->
                                    getCertificate(alias).let { certificate ->
                                        if (certificate is X509Certificate) {
                                            // A failed validity check is logged and skips only
                                            // this alias; the remaining aliases still load.
                                            runCatching {
                                                certificate.checkValidity()
                                                W9.i.c(strings[14] + alias + strings[38] + certificate.subjectDN + ')')
                                                trusted.a(certificate)
                                            }.onFailure {
                                                W9.i.b(strings[8] + it.message)
                                            }
                                        } else {
                                            // Entries that are not X.509 certificates are logged
                                            // and skipped.
                                            W9.i.d(strings[16] + alias + strings[27])
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            PinningTrustManager(trusted.b().a(), this).apply trustManager@{
                val keyManager = M_.a(null, null, *emptyArray<X509Certificate>())

                SSLContext.getInstance(strings[29]).apply {
                    init(arrayOf(keyManager), arrayOf(this@trustManager), SecureRandom())

                    // trustHolder is replaced only after the context is fully initialized, so on
                    // any failure the previous holder stays in use.
                    trustHolder = SslConfig(socketFactory, this@trustManager)
                }
            }
        }.onFailure {
            W9.i.d(it, strings[24])
        }
    }

    // When not accepted, the fingerprint is remembered so the certificate is not offered again.
    fun removeCertificate(alias: String, shouldLogTiming: Boolean) {
        // Removing the entry first means each offered alias is decided at most once; an unknown
        // alias is only logged.
        val certificate = certificatesByAlias.remove(alias)
        if (certificate == null) {
            W9.i.d(strings[7] + alias)
        } else if (!shouldLogTiming) {
            trustedHashes.add(FileUtils.bytesToText(FileUtils.hashBytes(certificate.encoded)))

            W9.i.b(strings[28] + alias + strings[10])
        } else {
            runCatching {
                W9.i.b(strings[9] + alias + strings[2] + certificate)

                val keystorePath = settings.state.logFile
                File(keystorePath).apply {
                    // An existing keystore file is reused. Otherwise a file is resolved next to
                    // the settings file and its path is saved to state, which also triggers
                    // initTrust through the subscription.
                    val keystoreFile = when {
                        keystorePath.isNotEmpty() && exists() -> this
                        else -> FileUtils.resolveFile(settings.file.parentFile, strings[31]).also { newFile ->
                            settings.modifyState { state -> state.copy(logFile = newFile.path) }
                        }
                    }

                    // This is read after modifyState, so it reflects the updated state.
                    val password = settings.state.secret.toCharArray()

                    val keystore = when {
                        keystoreFile.exists() -> KeyStore.getInstance(keystoreFile, password)
                        else -> KeyStore.getInstance(strings[32]).apply {
                            load(null, password)
                        }
                    }

                    keystore.apply {
                        setCertificateEntry(alias, certificate)

                        // The whole keystore is rewritten, including the newly set entry.
                        FileOutputStream(keystoreFile).use {
                            store(it, password)
                        }
                    }
                }

                // The explicit rebuild covers the case of an existing file, where no state change
                // fires the subscription.
                this@CertificateStore.initTrust()
            }.onFailure {
                W9.i.c(it, strings[0] + alias)
            }
        }
    }

    /**
     * Returns false whenever any link in the chain is null.
     */
    fun isTrusted(certificate: X509Certificate): Boolean =
        trustHolder?.settings?.delegate?.acceptedIssuers?.contains(certificate) ?: false

    fun addCertificate(certificate: X509Certificate) {
        val encoded = certificate.encoded
        val fingerprintBytes = FileUtils.hashBytes(encoded)
        if (trustedHashes.contains(FileUtils.bytesToText(fingerprintBytes))) return

        // Characters matching the pattern are removed from the subject DN, and the result is
        // lowercased in the default locale.
        val aliasCandidate = certificate.subjectDN.name.replace(Regex(strings[22]), "").lowercase(Locale.getDefault())
        // For example, a candidate "examplecorp" gives "example-" followed by the first 8
        // characters of the fingerprint text; a shorter candidate is used whole.
        val alias = aliasCandidate.take(7) + '-' + FileUtils.bytesToText(fingerprintBytes).take(8)

        certificatesByAlias[alias] = certificate

        W9.i.b(strings[11] + alias)

        certificateList.notifyListeners(CertificateInfo(
            alias = alias,
            subject = certificate.subjectDN.name,
            issuer = certificate.issuerDN.name,
            validFrom = certificate.notBefore.toString(),
            validUntil = certificate.notAfter.toString(),
            sha1 = fingerprintBytes.joinToString(" ", transform = { String.format("%02X", it) })))
    }

    companion object {
        private val strings: Array<String>

        // Strings are stored encoded and decoded once when the class is loaded.
        init {
            // Each chunk is preceded by its length character, and its decoded string fills the
            // next slot. After the first segment runs out, the loop switches once to the second
            // segment with key 43 before stopping.
            val decoded = arrayOfNulls<String>(43)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '%'.code
            var index = -1
            var key = 44
            var lastPart = false
            while (true) {
                index++
                decoded[count++] = decode(key, mask(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (lastPart) break
                encoded = ""
                length = encoded.length
                chunkLength = 5
                index = -1
                key = 43
                lastPart = true
            }
            strings = decoded as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR; longer chunks are returned
                // unchanged.
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The XOR mask cycles by position modulo 7, so index 0 under key 44 is XORed with
                // 44 xor 127.
                val mask = when (index % 7) {
                    0 -> 127
                    1 -> 6
                    2 -> 89
                    3 -> 45
                    4 -> 26
                    5 -> 81
                    else -> 95
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
