/*
 * Works out where JetBrains Account sign-in gets its settings and turns the downloaded XML config
 * into endpoint URLs. fetchOAuthUrls reads JBAConfigUrl, downloads that config, parses it with
 * getOAuthUrlFromConfig and publishes the result through urls. The config URL, client ID and base
 * URL each come from a constant unless the build allows overrides and the internal settings hold a
 * non-empty value. Those settings are read again on every access.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.oauth.jba.JBAConstants.JBA_ASSETS_URL_PATH
import com.jetbrains.toolbox.accounts.oauth.jba.JBAConstants.JBA_BASE_URL
import com.jetbrains.toolbox.accounts.oauth.jba.JBAConstants.JBA_CONFIG_URL
import com.jetbrains.toolbox.accounts.oauth.jba.JBAConstants.JBA_OAUTH_CLIENT_ID
import com.jetbrains.toolbox.accounts.oauth.jba.JBAConstants.JBA_OAUTH_FALLBACK_URL
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class JetBrainsAccountConfig(
    private val settingsManager: SettingsManager,
    private val downloadManager: BasicDownloadManager
) {
    /**
     * Built on first access, using the base-URL constructor on the fallback constant.
     */
    val fallbackUrls: JBAAuthUrls by lazy { JBAAuthUrls(JBA_OAUTH_FALLBACK_URL) }

    /**
     * Written only after a config both downloads and parses, so a failed fetch keeps the previous
     * value.
     */
    private val _urls = MutableStateFlow<JBAAuthUrls?>(null)

    /**
     * The URLs of the last downloaded config; null until one is downloaded.
     */
    val urls: StateFlow<JBAAuthUrls?> get() = _urls

    /**
     * Throws through error when the download result is anything but Downloaded; parse failures
     * propagate from getOAuthUrlFromConfig and leave urls unchanged.
     */
    suspend fun fetchOAuthUrls(): JBAAuthUrls {
        // Read once, so the log, the request and the error message all name the same URL even if
        // the settings change in between.
        val resolvedConfigUrl = JBAConfigUrl
        Logger.debug("Downloading JBA config from $resolvedConfigUrl")
        val downloadSession = downloadManager.createSession()

        val (result, data) = downloadSession.getAsync(resolvedConfigUrl, 10240)
        if (result is DownloadResult.Downloaded) {
            return getOAuthUrlFromConfig(data).also { _urls.value = it }
        }

        error("Failed to download JBA config from $resolvedConfigUrl. $result")
    }

    /**
     * An override applies only when the build flag is set, the internal account section exists and
     * config_url is neither null nor empty; otherwise the constant is used.
     */
    internal val JBAConfigUrl: String
        get() {
            if (Build.allowSpoofingJBAConfig) {
                settingsManager.settings.value.internal.jetbrains_account?.let { account ->
                    val jbaConfigUrl = account.config_url
                    if (!jbaConfigUrl.isNullOrEmpty()) {
                        Logger.warn("Using internal JBA config URL: $jbaConfigUrl")
                        return jbaConfigUrl
                    }
                }
            }

            return JBA_CONFIG_URL
        }

    /**
     * Same precedence as JBAConfigUrl, applied to oauth2_client_id.
     */
    val oAuthClientId: String
        get() {
            if (Build.allowSpoofingJBAConfig) {
                settingsManager.settings.value.internal.jetbrains_account?.let { account ->
                    val clientId = account.oauth2_client_id
                    if (!clientId.isNullOrEmpty()) {
                        return clientId
                    }
                }
            }

            return JBA_OAUTH_CLIENT_ID
        }

    /**
     * Same precedence as JBAConfigUrl, applied to base_url.
     */
    val jbaBaseUrl: String
        get() {
            if (Build.allowSpoofingJBAConfig) {
                settingsManager.settings.value.internal.jetbrains_account?.let { account ->
                    val baseUrl = account.base_url
                    if (!baseUrl.isNullOrEmpty()) {
                        return baseUrl
                    }
                }
            }

            return JBA_BASE_URL
        }

    /**
     * Derived from jbaBaseUrl, so a base URL override also moves the assets URL.
     */
    val jbaAssetsUrl: String
        get() = jbaBaseUrl + JBA_ASSETS_URL_PATH

    fun getOAuthUrlFromConfig(data: ByteArray): JBAAuthUrls {
        val docFactory = DocumentBuilderFactory.newInstance()
        // do not resolve external entities or DTDs from the downloaded config
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        docFactory.isExpandEntityReferences = false
        val docBuilder = docFactory.newDocumentBuilder()

        try {
            // The return inside use exits the whole function from the inline lambda and still
            // closes the stream.
            ByteArrayInputStream(data).use { inputStream ->
                val doc = docBuilder.parse(inputStream)

                // Only the first element of each tag is read; a missing tag makes item(0) null,
                // and reading textContent on it throws, which the catch below turns into an
                // errorResult.
                val authUrl = doc.getElementsByTagName("authEndpoint").item(0).textContent
                val tokenUrl = doc.getElementsByTagName("tokenEndpoint").item(0).textContent

                if (authUrl != null && tokenUrl != null) {
                    return JBAAuthUrls(
                        authUrl,
                        tokenUrl,
                    )
                }
            }
        } catch (t: Throwable) {
            errorResult("Failed to parse JetBrains account config ${t.message}", t)
        }

        // Reached only when the null check fails; errorResult cannot return normally here, since
        // the function must yield a non-null result.
        errorResult("No OAuth2 URL found")
    }
}
