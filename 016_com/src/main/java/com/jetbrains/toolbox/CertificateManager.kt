/*
 * Keeps the TLS trust setup in step with a keystore file whose path and password come from the
 * settings state. rebuildSslContext runs at construction and after each state change. It reads the
 * still-valid certificates from that file into an SSLContext whose trust manager is a
 * FallbackTrustManager around the collected primary manager, and applyTo hands the result to a
 * consumer. Certificates offered through addCertificate are held by alias and published as
 * CertificateInfo events. removeCertificate then either records the fingerprint or writes the
 * certificate into the keystore and rebuilds.
 */
package com.jetbrains.toolbox

import client.SslConsumer
import client.tls.CertificateCollector
import client.tls.keys.KeyManagers
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.tinylog.a.W8

class CertificateManager(private val settings: SettingsManager) {
    /**
     * Null until the first successful rebuild; a failed rebuild leaves the previous value in
     * place.
     */
    private var trustContext: SslSettings? = null
    /**
     * Certificates offered by addCertificate and awaiting removeCertificate; a repeated alias
     * replaces the earlier entry.
     */
    private val certificatesByAlias = linkedMapOf<String, X509Certificate>()
    /**
     * Hex SHA-256 fingerprints that addCertificate skips.
     */
    private val trustedFingerprints = linkedSetOf<String>()
    private val certificateInfos = EventBus<CertificateInfo>()

    init {
        rebuildSslContext()
        // Rebuilds again on every later state change, so a new path or password takes effect.
        settings.stateFlow.subscribe { rebuildSslContext() }
    }

    fun applyTo(consumer: SslConsumer) {
        // Does nothing while no context exists; an exception from the cast or from the consumer is
        // caught rather than propagated.
        runCatching {
            trustContext?.let { consumer.configureSsl(it.socketFactory, it.settings as X509TrustManager) }
        }.onFailure {
            W8.i.d( it,  strings[42])
        }
    }

    private fun rebuildSslContext() {
        try {
            val resolved = CertificateCollector().apply {
                clear()
                val state = settings.currentState
                if (state.apiUrl.isNotEmpty()) {
                    val trustFile = File(state.apiUrl)
                    if (trustFile.exists()) {
                        W8.i.c("${ strings[20]}$trustFile")
                        // Uses the characters of cdnUrl as the password; a wrong password or
                        // unreadable file throws into the outer catch, keeping the old context.
                        val keyStore = KeyStore.getInstance(trustFile, state.cdnUrl.toCharArray())
                        for (alias in keyStore.aliases()) {
                            val current = keyStore.getCertificate(alias) as? X509Certificate
                            if (current == null) {
                                W8.i.d("${ strings[14]}$alias${ strings[4]}")
                                continue
                            }
                            // Entries that fail checkValidity (expired or not yet valid) are
                            // skipped, so the collector only receives currently valid
                            // certificates.
                            runCatching {
                                current.checkValidity()
                                W8.i.c("${ strings[0]}$alias${ strings[2]}${current.subjectDN})")
                                add(current)
                            }.onFailure {
                                W8.i.b("${ strings[12]}${it.message}")
                            }
                        }
                    }
                }
            }.build()

            val finalTrustManager = FallbackTrustManager(resolved.primary, this)
            // No client keys are supplied; the context only configures trust.
            val keyManager = KeyManagers.create( null, null, arrayOf())
            val context = SSLContext.getInstance( strings[21])
            context.init(arrayOf(keyManager), arrayOf(finalTrustManager), SecureRandom())
            trustContext = SslSettings(context.socketFactory, finalTrustManager)
        } catch (t: Throwable) {
            W8.i.d(t, strings[41])
        }
    }

    fun removeCertificate(alias: String, enabled: Boolean) {
        val certificate = certificatesByAlias.remove(alias)
        if (certificate == null) {
            W8.i.d( strings[25] + alias)
            return
        }
        if (!enabled) {
            // Remember the fingerprint so that addCertificate ignores this certificate from now on.
            val fingerprint = bytesToHex(sha256(certificate.encoded))
            trustedFingerprints += fingerprint
            W8.i.b("${ strings[3]}$alias${ strings[31]}")
            return
        }

        try {
            W8.i.b("${ strings[36]}$alias${ strings[33]}$certificate")
            val state = settings.currentState
            var trustFile = File(state.apiUrl)
            // Without a usable path, a file beside the settings file is used and the state is
            // updated to point to it.
            if (state.apiUrl.isEmpty() || !trustFile.exists()) {
                trustFile = resolveChild(settings.file.parentFile,  strings[6])
                settings.updateState(WriteConfigAction(trustFile, this, state.apiUrl))
            }
            val password = settings.currentState.cdnUrl.toCharArray()
            // An existing file is loaded and extended; otherwise an empty keystore is created with
            // the same password.
            val ks = if (trustFile.exists()) KeyStore.getInstance(trustFile, password)
            else KeyStore.getInstance( strings[9]).apply { load(null, password) }
            ks.setCertificateEntry(alias, certificate)
            // The whole store is rewritten, then the context is rebuilt so the new entry is
            // trusted.
            FileOutputStream(trustFile).use {
                ks.store(it, password)
            }
            rebuildSslContext()
        } catch (t: Throwable) {
            W8.i.c(t, "${ strings[19]}$alias")
        }
    }

    fun isTrusted(certificate: X509Certificate): Boolean {
        // Returns false before any context exists; otherwise membership in the primary manager's
        // accepted issuers decides.
        val s = (trustContext ?: return false).settings.primaryTrustManager
        return s.acceptedIssuers?.contains(certificate) == true
    }

    fun addCertificate(certificate: X509Certificate) {
        val hash = sha256(certificate.encoded)
        if (bytesToHex(hash) in trustedFingerprints) return

        val cn = Regex(strings[16]).replace(certificate.subjectDN.name, "").lowercase(Locale.getDefault())
        // Example: a cleaned, lowercased name "abcdefghij" and a hash ending in hex "1234abcd"
        // give the alias "defghij-1234abcd".
        val alias = "${cn.takeLast(7)}-${bytesToHex(hash).takeLast(8)}"
        certificatesByAlias[alias] = certificate
        W8.i.b( strings[5] + alias)
        certificateInfos.publish(
            CertificateInfo(
                alias,
                certificate.subjectDN.name,
                certificate.issuerDN.name,
                certificate.notBefore.toString(),
                certificate.notAfter.toString(),
                hash.joinToString(" ") { "%02x".format(it) }
            )
        )
    }

    /**
     * Lets callers subscribe to the CertificateInfo events published by addCertificate.
     */
    fun getCertificateInfos() = certificateInfos.subscribable

    companion object {
        private val  strings = "GO[(m hL*n[D- I;T{KYc7~V ]U_pBpf4b;y*mN_Ezxb*7o_rB'4d<`[g+=9)8;f@L+r8{(i3x^`(S LH@8PR:Y8nXvRNs  F:,&9rc-54<BtO2U?khtJz8k*&;M(HSkKYQh\$bjV8Vs|1q(,~/g#~IPwlhf@\\JKU[s}M1#t.hI3oW<>?_usD\$mi!>W.fba8rK hw@L TWZr|5l(uf~]:4!4)3o(i(qF@qqIqWtO{<FSKn!?M9l_~(g.8%{E9_Ry*qQokBQF<FO{x_4xV%^{+R{@81F|[NM6>AD<%G\$8!L8,%jh<LVUc!{dli7B,hk>:"
            .split("PuwaQ\$")
    }
}
