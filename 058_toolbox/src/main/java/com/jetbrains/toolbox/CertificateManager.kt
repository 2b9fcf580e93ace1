/*
 * Loads X509 certificates from a keystore file, whose path and password come from the shared
 * settings state, and builds an SSL socket factory around a PinnedTrustManager that
 * applyTrustConfig hands to callers. The context is built once at construction and again whenever
 * the settings history flow emits. Certificates passed to addCertificate are kept in memory by
 * alias and published to listeners. removeCertificate then either records the certificate's
 * fingerprint so later additions of it are ignored, or writes it into the keystore file and
 * rebuilds the context so the new entry is loaded.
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
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlin.text.StringsKt
import org.tinylog.a.W7

class CertificateManager(private val settings: StateManager) {
    /**
     * Stays null until the first successful rebuild, so applyTrustConfig does nothing before then;
     * a failed rebuild leaves the previous value in place.
     */
    private var sslSettings: SslSocketConfig? = null
    /**
     * Holds certificates from addCertificate under the alias built there until removeCertificate
     * takes them out.
     */
    private val certificatesByAlias: MutableMap<String, X509Certificate> = mutableMapOf()
    /**
     * Hex SHA-256 fingerprints that addCertificate skips.
     */
    private val trustedFingerprints: MutableSet<String> = mutableSetOf()
    private val certificateInfos = ListenerRegistry<CertificateInfo>()

    init {
        rebuildSslContext()
        // Each emission rebuilds the context, so a keystore path or password written to state
        // takes effect without recreating this manager.
        settings.getHistoryFlow().a { rebuildSslContext() }
    }

    /**
     * Configures target with the current factory and trust manager; any failure is logged rather
     * than thrown to the caller.
     */
    fun applyTrustConfig(target: J4) {
        try {
            sslSettings?.let { bundle ->
                target.a(bundle.getSslSocketFactory(), bundle.getConfig())
            }
        }
        catch (throwable: Throwable) {
            W7.i.d(throwable, f[13])
        }
    }

    /**
     * Starts the builder, adds each currently valid X509 entry from the keystore named in state,
     * then wraps the builder's result in a PinnedTrustManager inside a fresh SSLContext.
     */
    private fun rebuildSslContext() {
        try {
            val builder = M3()
            builder.a()
            val state = settings.getState()
            // An empty path means no keystore has been written yet, so only what the builder holds
            // on its own is used.
            if (state.getAppName().length > 0) {
                val installDir = File(state.getAppName())
                if (installDir.exists()) {
                    W7.i.c("${f[31]}$installDir")
                    // Opened with the instance id as password, the same pair removeCertificate
                    // uses when it writes the file.
                    val keyStore = KeyStore.getInstance(installDir, state.getInstanceId().toCharArray())
                    for (alias in keyStore.aliases()) {
                        val certificate = keyStore.getCertificate(alias)
                        if (certificate is X509Certificate) {
                            try {
                                // Expired or not-yet-valid certificates throw here and are logged
                                // and skipped, while the remaining aliases are still read.
                                certificate.checkValidity()
                                W7.i.c("${f[5]}$alias${f[34]}${certificate.subjectDN})")
                                builder.a(certificate)
                            }
                            catch (throwable: Throwable) {
                                W7.i.b("${f[27]}${throwable.message}")
                            }
                        } else {
                            W7.i.d("${f[10]}$alias${f[25]}")
                        }
                    }
                }
            }
            val enc = builder.b()
            val trustManager = PinnedTrustManager(enc.a(), this)
            val keyConfig = M8.a(null, null, *emptyArray<X509Certificate>())
            val sslContext = SSLContext.getInstance(f[2])
            sslContext.init(
                arrayOf<KeyManager>(keyConfig),
                arrayOf<TrustManager>(trustManager),
                SecureRandom()
            )
            val factory = sslContext.getSocketFactory()
            // Assigned only after every earlier step succeeds, so a failure anywhere keeps the
            // last working configuration.
            sslSettings = SslSocketConfig(factory, trustManager)
        }
        catch (throwable: Throwable) {
            W7.i.d(throwable, f[23])
        }
    }

    fun removeCertificate(alias: String, rememberAsTrusted: Boolean) {
        val removed = certificatesByAlias.remove(alias)
        if (removed == null) {
            W7.i.d("${f[29]}$alias")
            return
        }
        // With the flag false the certificate is dropped and its fingerprint recorded, so
        // addCertificate will ignore it later.
        if (!rememberAsTrusted) {
            val hash = bytesToHex(sha256(removed.getEncoded()))
            trustedFingerprints.add(hash)
            W7.i.b("${f[16]}$alias${f[20]}")
            return
        }
        try {
            W7.i.b("${f[17]}$alias${f[21]}$removed")
            val appName = settings.getState().getAppName()
            val file = File(appName)
            // Reuses the stored keystore path if that file exists; otherwise it picks a file
            // beside the settings file and saves that path into state so later rebuilds read it.
            val installDir = if (appName.length > 0 && file.exists()) {
                file
            }
            else {
                val parent = settings.getFile().getParentFile()
                val created = parent.resolveChild(f[18])
                settings.mutateState { it.copy(appName = created.path) }
                created
            }
            val password = settings.getState().getInstanceId().toCharArray()
            // When the file is absent, a new empty store is created and loaded with the same
            // password before the entry is added.
            val keyStore = if (installDir.exists()) {
                KeyStore.getInstance(installDir, password)
            }
            else {
                KeyStore.getInstance(f[7]).apply {
                    load(null, password)
                }
            }
            keyStore.setCertificateEntry(alias, removed)
            // Writes the whole store back, replacing the file contents.
            FileOutputStream(installDir).use { stream ->
                keyStore.store(stream, password)
            }
            // Rebuilds so the newly stored entry is loaded into the trust manager.
            rebuildSslContext()
        }
        catch (throwable: Throwable) {
            W7.i.c(throwable, "${f[1]}$alias")
        }
    }

    /**
     * Compares by equality against the delegate's accepted issuers and returns false whenever no
     * configuration is present yet.
     */
    fun isTrusted(certificate: X509Certificate): Boolean {
        val sslConfig = sslSettings?.getConfig()
        val delegate = sslConfig?.getDelegate()
        val acceptedIssuers = delegate?.getAcceptedIssuers()
        return acceptedIssuers != null && acceptedIssuers.contains(certificate)
    }

    fun addCertificate(certificate: X509Certificate) {
        val digest = sha256(certificate.getEncoded())
        // A certificate whose fingerprint was recorded by removeCertificate is silently ignored.
        if (!trustedFingerprints.contains(bytesToHex(digest))) {
            val raw = certificate.subjectDN.name
            val commonName = Regex(f[19]).replace(raw, "").toLowerCase()
            // Combines the subject, with the regex matches removed and lower-cased, and the hex
            // fingerprint, each passed through StringsKt.d; adding the same certificate again
            // yields the same alias, overwrites the entry and notifies listeners again.
            val alias = "${StringsKt.d(commonName, 7)}-${StringsKt.d(bytesToHex(digest), 8)}"
            certificatesByAlias[alias] = certificate
            W7.i.b("${f[30]}$alias")
            certificateInfos.a(
                CertificateInfo(
                    alias = alias,
                    subject = certificate.subjectDN.name,
                    issuer = certificate.issuerDN.name,
                    notBefore = certificate.notBefore.toString(),
                    notAfter = certificate.notAfter.toString(),
                    fingerprint = digest.joinToString(" ") { byte -> "%02X".format(byte) }
                )
            )
        }
    }

    fun getCertificates(): StateFlow<CertificateInfo> = certificateInfos.a()
    companion object {
        private val f: Array<String> = buildStrings()

        // Only a one-character string gets its single character XORed with 64; longer strings are
        // returned unchanged.
        private fun toXorChars(s: String): CharArray {
            val cs: CharArray = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 64).toChar()
            }
            return cs
        }

        // Each character is XORed with i combined with a key picked by its position modulo 7, and
        // the result is interned.
        private fun decodeString(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                val c1: Char = cs[i2]
                val i7: Int = when (i2 % 7) {
                    0 -> 122
                    1 -> 9
                    2 -> 61
                    3 -> 100
                    4 -> 47
                    5 -> 62
                    else -> 64
                }
                cs[i2] = (c1.code xor (i xor i7)).toChar()
            }
            return String(cs).intern()
        }

        // Decodes the encoded string table; each chunk is prefixed by its length.
        private fun buildStrings(): Array<String> {
            // Has room for 43 entries, filled in order as each chunk is decoded.
            val ss = arrayOfNulls<String>(43)
            var i = 0
            var s = ""
            var length = "".length
            var c1: Char = '('
            var i1 = -1
            outer@ while (true) {
                var i2 = 118
                i1++
                var s1 = s.substring(i1, i1 + c1.code)
                var i3 = -1
                while (true) {
                    val s2 = decodeString(i2, toXorChars(s1))
                    if (i3 == 0) {
                        ss[i++] = s2
                        i1 += c1.code
                        if (i1 < length) {
                            c1 = s[i1]
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            return ss as Array<String>
                        }
                    } else {
                        ss[i++] = s2
                        i1 += c1.code
                        if (i1 < length) {
                            c1 = s[i1]
                            continue@outer
                        }
                        s = ""
                        length = "".length
                        c1 = '\u000b'
                        i1 = -1
                    }
                    i2 = 68
                    i1++
                    s1 = s.substring(i1, i1 + c1.code)
                    i3 = 0
                }
            }
        }
    }

}
