/*
 * Reads a machine configuration as JSON from a file or raw bytes, turns its PEM certificate
 * strings into X509 certificates, and wraps the result in a read-only TbeMachineConfig;
 * toConfigData turns such a config back into JSON bytes. On reading, data flows from file to
 * bytes, through fromConfigData into the private serializable model, then into
 * TbeMachineConfigImpl. Both directions share one lazily created Json instance. Read and parse
 * failures are rethrown as IllegalArgumentException, with the original exception kept as the
 * cause.
 */
package com.jetbrains.tbe.config.machine

import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.X509Certificate
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object TbeMachineConfigFactory {

    /**
     * Getter with no backing field, so each read returns the same fixed string.
     */
    val intelliJvmOpt: String get() = "jetbrains.tbe.trust"

    /**
     * Read errors, such as a missing file or denied access, are reported with the path; parse
     * errors come from fromConfigData without it.
     */
    fun fromConfigLocation(configFile: Path): TbeMachineConfig {
        val data = try {
            Files.readAllBytes(configFile)
        } catch (t: Exception) {
            throw IllegalArgumentException("Failed to read TBE Machine configuration from $configFile. ${t.message}", t)
        }

        return fromConfigData(data)

    }

    /**
     * Unknown JSON keys are ignored, but tbeServerUrl and companyName have no defaults, so a file
     * missing either fails to parse.
     */
    private val parser: Json by lazy { Json { ignoreUnknownKeys = true } }

    /**
     * Kotlin's String(ByteArray) decodes as UTF-8, and catching Throwable also wraps errors raised
     * while loading certificates.
     */
    fun fromConfigData(data: ByteArray): TbeMachineConfig {
        return try {
            val model = parser.decodeFromString<TbeMachineConfigData>(String(data))
            // Entries for which loadCertificate returns null are dropped, so httpsTrustStore can
            // be shorter than the PEM list and positions may not match.
            val certificates = model.httpsTrustStorePem.mapIndexed { index, item ->
                TbeMachineConfigCertificates.loadCertificate(index, item)
            }.filterNotNull()
            TbeMachineConfigImpl(model, certificates)
        } catch (t : Throwable) {
            throw IllegalArgumentException("Failed to parse TBE Machine configuration file. ${t.message}", t)
        }
    }

    /**
     * Certificates are re-encoded through saveCertificatePem, so a config read with dropped PEM
     * entries writes back only the kept ones.
     */
    fun toConfigData(config: TbeMachineConfig): ByteArray {
        val data = TbeMachineConfigData(
            config.tbeServerUrl,
            config.companyName,
            config.companyLogoUrl,
            config.httpsTrustStore.map { TbeMachineConfigCertificates.saveCertificatePem(it) },
            config.overriddenAuthorization,
            config.browserUrl,
            config.additionalHeaders,
            config.expiresAt,
            config.ideAnalytics?.let { IdeAnalyticsConfigData(it.enabled) },
            config.organizationSignatureManifest,
        )

        // Fields still equal to their defaults are left out of the output, and parsing restores
        // those same defaults.
        return parser.encodeToString(data).toByteArray()

    }

    /**
     * Example: {"tbeServerUrl":"x","companyName":"y"} yields an empty trust store and empty
     * headers, with every other field null.
     */
    @Serializable
    private data class TbeMachineConfigData(
        val tbeServerUrl: String,
        val companyName: String,
        val companyLogoUrl: String? = null,
        val httpsTrustStorePem: List<String> = emptyList(),
        val overriddenAuthorization: String? = null,
        val browserUrl: String? = null,
        val additionalHeaders: Map<String, String> = emptyMap(),
        val expiresAt: Instant? = null,
        val ideAnalytics: IdeAnalyticsConfigData? = null,
        val organizationSignatureManifest: String? = null,
    )

    /**
     * An empty object parses as analytics disabled, while an absent ideAnalytics key leaves the
     * field null.
     */
    @Serializable
    data class IdeAnalyticsConfigData(
        val enabled: Boolean = false,
    )

    /**
     * Most properties read through to data on each access; httpsTrustStore and ideAnalytics are
     * fixed once at construction.
     */
    private class TbeMachineConfigImpl(
        private val data: TbeMachineConfigData,
        certificates: List<X509Certificate>
    ) : TbeMachineConfig {
        override val httpsTrustStore: List<X509Certificate> = certificates

        override val tbeServerUrl: String get() = data.tbeServerUrl

        override val companyName: String get() = data.companyName

        override val companyLogoUrl: String? get() = data.companyLogoUrl

        override val overriddenAuthorization: String? get() = data.overriddenAuthorization

        override val browserUrl: String? get() = data.browserUrl

        override val additionalHeaders: Map<String, String> get() = data.additionalHeaders

        override val expiresAt: Instant? get() = data.expiresAt

        /**
         * Null when the parsed JSON had no ideAnalytics entry; otherwise the data object is
         * wrapped in IdeAnalyticsConfig.
         */
        override val ideAnalytics: IdeAnalyticsConfig? = data.ideAnalytics?.let { IdeAnalyticsConfig(it) }

        override val organizationSignatureManifest: String? get() = data.organizationSignatureManifest

        override fun toString(): String {
            // Only these two fields are printed; overriddenAuthorization and additionalHeaders
            // never appear here.
            return "TbeMachineConfig(tbeServerUrl='$tbeServerUrl', companyName='$companyName')"
        }
    }
}
