/*
 * Builds the TLS socket factory and trust manager used for outgoing connections, and lets
 * certificates that are not yet trusted be reviewed. initSsl loads every currently valid X.509
 * certificate from the keystore configured in settings into a trust store, wraps it in a
 * FallbackTrustManager that is given this instance, and stores the factory in trustHolder for
 * installInto and isTrusted to use. addCertificate records a pending certificate under a generated
 * alias and publishes its details through changes. removeCertificate then either pins that
 * certificate's fingerprint so it is ignored later, or writes it into the keystore file and calls
 * initSsl again.
 */
package com.jetbrains.toolbox

import c.J4
import c.b.M3
import c.b.a.M8
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.tinylog.a.W7

class CertificateTrustManager(private val settings: ItemContext) {
    /**
     * Stays null until initSsl finishes without error; while it is null, installInto does nothing
     * and isTrusted returns false.
     */
    private var trustHolder: SslSocketHolder? = null

    /**
     * Pending certificates keyed by the alias built in addCertificate; removeCertificate takes
     * entries out of this map.
     */
    private val certificates = mutableMapOf<String, X509Certificate>()

    /**
     * Kept only in memory; addCertificate returns early for any certificate whose fingerprint
     * string is in this set.
     */
    private val pinnedFingerprints = mutableSetOf<String>()

    private val changes = ChangeNotifier<CertificateInfo>()

    init {
        initSsl()

        // Registers a trigger built with this instance on the settings transitions.
        settings.transitions += ChangeRefreshTrigger(this)
    }

    /**
     * Any failure, including the cast of config to X509TrustManager, is logged and not rethrown.
     */
    fun installInto(target: J4) {
        try {
            trustHolder?.let { holder ->
                target.a(holder.socketFactory, holder.config as X509TrustManager)
            }
        } catch (e: Throwable) {
            W7.i.d(e, strings[16])
        }
    }

    private fun initSsl() {
        try {
            val trustStoreBuilder = M3()
            trustStoreBuilder.a()
            val state = settings.state
            val keyStorePath = state.buildNumber
            // If the path is empty or the file is missing, the trust store is built without any
            // keystore certificates.
            if (keyStorePath.isNotEmpty()) {
                val keyStoreFile = File(keyStorePath)
                if (keyStoreFile.exists()) {
                    W7.i.c("${strings[32]}$keyStoreFile")
                    val password = state.label.toCharArray()
                    val keyStore = KeyStore.getInstance(keyStoreFile, password)
                    for (alias in keyStore.aliases()) {
                        val certificate = keyStore.getCertificate(alias)
                        if (certificate is X509Certificate) {
                            try {
                                // Expired or not-yet-valid certificates throw here and are logged
                                // and skipped, and the loop continues with the remaining aliases.
                                certificate.checkValidity()
                                W7.i.c("${strings[26]}$alias${strings[18]}${certificate.subjectDN})")

                                trustStoreBuilder.a(certificate)
                            } catch (e: Throwable) {
                                W7.i.b("${strings[38]}${e.message}")
                            }

                            // Skips the warning below, which is only logged for entries that are
                            // not X.509 certificates.
                            continue
                        }

                        W7.i.d("${strings[1]}$alias${strings[3]}")
                    }
                }
            }

            val trustStore = trustStoreBuilder.b()
            val fallbackTrustManager = FallbackTrustManager(trustStore.a(), this)
            val keyManager = M8.a(null, null, arrayOf<X509Certificate>())

            val tls = SSLContext.getInstance(strings[41])
            tls.init(arrayOf<KeyManager>(keyManager), arrayOf<TrustManager>(fallbackTrustManager), SecureRandom())
            val socketFactory = tls.socketFactory

            // The holder is replaced only after every step succeeds; if a rebuild fails, the
            // previous holder is kept.
            trustHolder = SslSocketHolder(socketFactory, fallbackTrustManager)
        } catch (e: Throwable) {
            W7.i.d(e, strings[13])
        }
    }

    fun removeCertificate(alias: String, trust: Boolean) {
        // The entry is removed before anything else, so a second call with the same alias only
        // logs and returns.
        val certificate = certificates.remove(alias)
        if (certificate == null) {
            W7.i.d("${strings[35]}$alias")
            return
        }

        // Declining pins the fingerprint, so addCertificate ignores this certificate from then on.
        if (!trust) {
            val fingerprint = certificate.encoded.computeDigest().bytesToString()
            pinnedFingerprints.add(fingerprint)

            W7.i.b("${strings[29]}$alias${strings[15]}")

            return
        }

        try {
            W7.i.b("${strings[24]}$alias${strings[2]}$certificate")

            val keystorePath = settings.state.buildNumber
            val keystoreFile: File
            // The configured keystore is used only if its file exists; otherwise a file in the
            // settings folder is used, and its location is written back to settings.
            if (keystorePath.isNotEmpty() && File(keystorePath).exists()) {
                keystoreFile = File(keystorePath)
            } else {
                val keystoreFolder = settings.file.parentFile
                keystoreFile = FileUtils.resolve(keystoreFolder, strings[25])

                settings.updateState(FileEntryWriter(keystoreFile, this, keystorePath))
            }

            val password = settings.state.label.toCharArray()
            // A keystore that is not yet on disk is created empty by loading a null stream with
            // the password.
            val trustStore = if (keystoreFile.exists()) {
                KeyStore.getInstance(keystoreFile, password)
            } else {
                val trustStore = KeyStore.getInstance(strings[37])
                trustStore.load(null, password)
                trustStore
            }

            // An existing entry with the same alias is overwritten.
            trustStore.setCertificateEntry(alias, certificate)
            keystoreFile.outputStream().use {
                trustStore.store(it, password)
            }

            // Rebuilds the SSL setup so that the newly stored certificate is trusted.
            initSsl()
        } catch (e: Throwable) {
            // On failure the certificate has already been removed from the map and is not put
            // back.
            W7.i.c(e, "${strings[23]}$alias")
        }
    }

    /**
     * Returns true only if the delegate's accepted issuers contain this exact certificate; a null
     * at any step gives false.
     */
    fun isTrusted(certificate: X509Certificate): Boolean {
        val currentManager = trustHolder ?: return false
        val trustManagerConfig = currentManager.config ?: return false
        val trustManager = trustManagerConfig.getDelegate() ?: return false
        return trustManager.acceptedIssuers?.contains(certificate) == true
    }

    fun addCertificate(certificate: X509Certificate) {
        val fingerprint = certificate.encoded.computeDigest()
        val fingerprintStr = fingerprint.bytesToString()
        if (fingerprintStr in pinnedFingerprints) {
            return
        }

        // The alias is the first 7 characters of the cleaned, lowercased subject name, a dash, and
        // the first 8 characters of the fingerprint string; for example, "localhostca" with a
        // fingerprint beginning "a1b2c3d4e5" gives "localho-a1b2c3d4".
        val alias = certificate
            .subjectDN
            .name
            .replace(strings[11].toRegex(), "")
            .lowercase(Locale.getDefault())
            .take(7) + "-" + fingerprintStr.take(8)
        // A later certificate that produces the same alias replaces the earlier one.
        certificates[alias] = certificate

        W7.i.b("${strings[31]}$alias")
        // Each byte of the digest is formatted with toHex, and the results are joined with spaces.
        changes += CertificateInfo(
            certName = alias,
            subject = certificate.subjectDN.name,
            issuer = certificate.issuerDN.name,
            notBefore = certificate.notBefore.toString(),
            notAfter = certificate.notAfter.toString(),
            fingerprint = fingerprint.joinToString(separator = " ") { it.toHex() },
        )
    }

    fun getChanges() = changes.getView()

    companion object {
        // Decoded once from two encoded blocks; each chunk is prefixed by its length.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(43)
            var resultIndex = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 19
            var key = 101
            var secondBlock = false
            var position = -1
            while (true) {
                // Moves past the length character that comes before each chunk; starting at -1
                // means the first chunk begins at index 0, with its length preset in chunkLength.
                position++
                val chunk = data.substring(position, position + chunkLength)
                result[resultIndex++] = decode(key, unmask(chunk))
                position += chunkLength
                // While data remains, the character after the chunk holds the next chunk's length
                // as its char code.
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondBlock) {
                    break
                }

                // After the first block, the second block is decoded with its own first chunk
                // length and key.
                secondBlock = true
                data = ""
                dataLength = "".length
                chunkLength = 3
                key = 103
                position = -1
            }

            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // A chunk of a single character gets an extra XOR with 0x2b before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is XORed with key xor a mask chosen by index mod 7; for example,
                // at index 8 the mask is 68, and 101 xor 68 = 33.
                val mask = when (index % 7) {
                    0 -> 92
                    1 -> 68
                    2 -> 105
                    3 -> 15
                    4 -> 115
                    5 -> 18
                    else -> 43
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
