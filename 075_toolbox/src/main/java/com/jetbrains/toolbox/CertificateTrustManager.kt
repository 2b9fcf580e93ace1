/*
 * Builds the SSL socket factory for outgoing clients from a trust store file whose path and
 * password come from the persisted state, and tracks certificates offered for trust.
 * loadTrustStore runs at construction and again whenever the state listener fires. Each run reads
 * every valid X.509 entry into fresh settings and replaces sslHolder, which configureClient and
 * isTrusted read. addCertificate records an offered certificate under a derived alias and
 * dispatches its details. removeCertificate either remembers the certificate as declined or writes
 * it into the trust store and reloads. Texts come from a table decoded once, when the class loads.
 */
package com.jetbrains.toolbox

import c.J4
import c.b.M3
import c.b.a.M8
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.SSLContext
import org.tinylog.a.W7

/**
 * Creates and manages a custom instance of [SSLSocketFactory].
 *
 * The instance trusts the certificates of the configured trust store, including
 * certificates that the user marked as "trusted" in the app.
 */
class CertificateTrustManager(
    private val config: PersistentState
) {

    /**
     * Certificates offered through addCertificate and awaiting a decision, keyed by derived alias
     * in insertion order; removeCertificate takes them out.
     */
    private val trustedCertificates = LinkedHashMap<String, X509Certificate>()
    /**
     * Hex digests of certificates removed without being stored; addCertificate ignores any
     * certificate whose digest is here.
     */
    private val certificateFingerprints = mutableSetOf<String>()
    private val certificateList = ListenerRegistry<CertificateInfo>()

    /**
     * Stays null until a loadTrustStore run completes. While it is null, configureClient applies
     * nothing and isTrusted returns false.
     */
    private var sslHolder: SslConfig? = null

    val certificates get() = certificateList.flow

    /**
     * The first load happens here, so a usable holder can exist before any state change arrives.
     */
    init {
        loadTrustStore()
        config.stateListeners.addListener {
            loadTrustStore()
        }
    }

    /**
     * Failures are caught here and not rethrown, so the client builder is left as it was.
     */
    fun configureClient(clientBuilder: J4) {
        clientBuilder.runCatching {
            sslHolder?.let { clientBuilder.a(it.sslSocketFactory, it.settings) }
        }.onFailure {
            W7.i.d(it, strings[11])
        }
    }

    /**
     * The password comes from state.version and the path from state.platform. An empty path or a
     * missing file skips loading but still builds a context, with no store entries added. If
     * anything throws, the previous sslHolder is kept.
     */
    private fun loadTrustStore() {
        runCatching {

            val settings = M3()
            settings.a()

            val state = config.state
            val trustStorePath = state.platform
            if (trustStorePath.isNotEmpty()) {
                val trustStoreFile = File(trustStorePath)
                if (trustStoreFile.exists()) {
                    W7.i.c("${strings[39]}$trustStoreFile")
                    // KeyStore.getInstance(File, char[]) detects the store type from the file
                    // contents.
                    val trustStore = KeyStore.getInstance(trustStoreFile, state.version.toCharArray())
                    trustStore.aliases().iterator().forEach { alias ->
                        val cert = trustStore.getCertificate(alias)
                        if (cert !is X509Certificate) {
                            W7.i.d("${strings[15]}$alias${strings[14]}")
                            return@forEach
                        }

                        // Each alias is checked separately, so an expired or not-yet-valid
                        // certificate is skipped without aborting the others.
                        runCatching {
                            cert.checkValidity()
                            W7.i.c("${strings[9]}$alias${strings[21]}${cert.subjectDN})")
                            settings.a(cert)
                        }.onFailure {
                            W7.i.b("${strings[35]}${it.message}")
                        }
                    }
                }
            }


            val md = settings.b()
            val delegatingManager = DelegatingTrustManager(md.a(), this)
            val keyManager = M8.a(null, null, emptyArray())
            val sslContext = SSLContext.getInstance(strings[38])
            sslContext.init(arrayOf(keyManager), arrayOf(delegatingManager), SecureRandom())
            val sslSocketFactory = sslContext.socketFactory
            sslHolder = SslConfig(sslSocketFactory, delegatingManager)

        }.onFailure {
            W7.i.d(it, strings[23])
        }
    }

    /**
     * Unknown aliases are ignored. If there is no usable trust store file, a new file is created
     * next to the config file and its path is saved into the state before the store is written.
     */
    fun removeCertificate(alias: String, addToTrustStore: Boolean) {
        val cert = trustedCertificates.remove(alias)
        if (cert == null) {
            W7.i.d("${strings[5]}$alias")
            return
        }

        if (!addToTrustStore) {
            // Declining only remembers the digest, so the same certificate is not offered again.
            certificateFingerprints.add(cert.encoded.digest().hex())
            W7.i.b("${strings[19]}$alias${strings[8]}")
            return
        }

        runCatching {

            W7.i.b("${strings[16]}$alias${strings[1]}$cert")
            val trustStoreFile = File(config.state.platform).takeIf { it.path.isNotEmpty() && it.exists() }
                ?: config.file.parentFile.resolveChild(strings[3]).also { file ->
                    this@CertificateTrustManager.config.modifyState {
                        it.copy(platform = file.absolutePath)
                    }
                }

            val password = config.state.version.toCharArray()
            // A missing file gets an empty store of the configured type, loaded from null.
            val trustStore = if (trustStoreFile.exists()) KeyStore.getInstance(trustStoreFile, password)
            else KeyStore.getInstance(strings[30]).apply { load(null, password) }

            trustStore.setCertificateEntry(alias, cert)
            // The whole store is rewritten, keeping the entries that were loaded.
            FileOutputStream(trustStoreFile).use {
                trustStore.store(it, password)
            }
            // Reloads explicitly so the new entry is trusted immediately.
            loadTrustStore()
        }.onFailure {
            W7.i.c(it, "${strings[41]}$alias")
        }
    }

    fun isTrusted(certificate: X509Certificate): Boolean {
        // Membership uses X509Certificate equality, so any copy with the same encoding matches.
        return sslHolder?.settings?.delegate?.acceptedIssuers?.contains(certificate) == true
    }

    /**
     * The alias is the subject DN with regex matches removed, lowercased and cut to 7 chars, plus
     * '-' and the first 8 hex digits of the digest. For example, if that name reads "examplehost",
     * the alias becomes "example-" followed by eight hex digits. Re-adding the same certificate
     * overwrites its map entry and dispatches its details again.
     */
    fun addCertificate(cert: X509Certificate) {
        val md = cert.encoded.digest()
        if (certificateFingerprints.contains(md.hex())) return
        val alias = cert.subjectDN.name
            .replace(strings[24].toRegex(), "")
            .lowercase(Locale.getDefault())
            .take(7) + '-' + md.hex().take(8)

        trustedCertificates[alias] = cert
        W7.i.b("${strings[32]}$alias")

        certificateList.dispatch(
            CertificateInfo(
                aliasName = alias,
                subjectDN = cert.subjectDN.name,
                issuerDN = cert.issuerDN.name,
                notBefore = cert.notBefore.toString(),
                notAfter = cert.notAfter.toString(),
                fingerprint = md.joinToString(" ") { it.hex() }
            )
        )
    }

    companion object {
        /**
         * Decoded once, when the companion object is initialised, so every instance shares the
         * same array.
         */
        private val strings = decodeStrings()

        // Each packed literal holds entries of encoded chars; every entry after the first
        // is preceded by a char giving its length, the first entry's length is passed in
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(43)
            var i = 0

            // Each triple holds the packed text, the key and the first entry's length as a char.
            for ((str, key, firstLength) in listOf(Triple("", 97, ' '), Triple("", 111, '%'))) {
                var length = firstLength.code
                var position = -1
                while (true) {
                    // Steps past the length char, or from -1 to 0 for the first entry. For
                    // example, with a first length of 3, chars 0 to 2 are read and char 3 gives
                    // the next length.
                    position++
                    strings[i++] = decodeString(key, toXorChars(str.substring(position, position + length)))
                    position += length
                    if (position >= str.length) break
                    length = str[position].code
                }
            }

            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val xorChars = s.toCharArray()
            return xorChars.apply {
                // Single-char entries get an extra xor with 126 before the common decoding.
                if (size < 2) this[0] = (this[0].code xor 126).toChar()
            }
        }

        private fun decodeString(i: Int, data: CharArray): String {
            for (j in data.indices)
                // The mask is the key xored with a value picked by index mod 7. For example, index
                // 8 gives 8 % 7 = 1, so that char is xored with key xor 127.
                data[j] = (data[j].code xor (i xor when (j % 7) {
                    0 -> 35
                    1 -> 127
                    2 -> 56
                    3 -> 14
                    4 -> 44
                    5 -> 122
                    else -> 126
                })).toChar()
            // Interning makes equal decoded texts share one instance.
            return String(data).intern()
        }

    }
}
