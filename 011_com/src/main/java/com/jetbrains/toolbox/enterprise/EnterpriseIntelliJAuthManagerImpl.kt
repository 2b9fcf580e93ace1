/*
 * Answers an IDE's request for an enterprise access token and posts the result back to a callback
 * URL on the local machine. handleCommand runs two steps in order: grabEnterpriseToken builds a
 * response, and deliverResponse sends it as JSON. grabEnterpriseToken waits for an active
 * enterprise account and takes a cached or refreshed auth header. It adds custom headers and proxy
 * settings, and turns every failure except cancellation into a typed Error response. The proxy
 * settings come from the user's proxy mode, either directly or through the download session's HTTP
 * client. Delivery failures are only logged and never reach the caller.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.allHeadersFrom
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager

import java.io.Reader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.UnknownHostException

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.tinylog.kotlin.Logger

class EnterpriseIntelliJAuthManagerImpl(
    private val accountManager: AccountManager,
    private val config: EnterpriseConfigManager,
    private val downloadManager: DownloadManager,
    private val settingsManager: SettingsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val intelliJResponseManager: IntelliJResponseManager,
    private val customHeaderContributors: List<CustomHeaderContributor>,
    private val clock: Clock
) : EnterpriseIntelliJAuthManager {

    /**
     * encodeDefaults writes properties that still hold their default values into the JSON, so the
     * IDE receives every field of the response.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * The response is always delivered, whether it is a Success or an Error, because
     * grabEnterpriseToken returns a response instead of throwing for ordinary failures.
     */
    override suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest) {
        Logger.info("Starting to handle IDE token request")

        val requireNew = request.requireNew
        val response = grabEnterpriseToken(requireNew)
        deliverResponse(request, response)
    }

    private suspend fun grabEnterpriseToken(requireNew: Boolean):  EnterpriseIntelliJAuthResponse {
        try {
            // A missing organization config throws IllegalStateException, which the final catch
            // turns into OTHER_ERROR.
            check(config.config.value != null) { "No active Enterprise organization is available." }
            Logger.info("Awaiting active Enterprise Account")
            val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider = accountManager.enterprise
            // If no account appears within 30 seconds, the null result becomes a
            // LoginRequiredException, which is reported as LOGIN_REQUIRED.
            val account: ToolboxEnterpriseAccount = withTimeoutOrNull(30.seconds) {
                enterpriseAccount(enterpriseAccountProvider)
            } ?: throw LoginRequiredException("No active Enterprise Account.")

            Logger.info("Fetching token")
            val authHeader = if (requireNew) {
                enterpriseAccountProvider.getAuthHeader(account.id, true)
            } else {
                val cachedAuthHeader = enterpriseAccountProvider.getAuthHeader(account.id, false)
                // Example with the check below: if expiresAt is 30 seconds from now, now plus one
                // minute is later than expiresAt, so the header is fetched again with true. If
                // expiresAt is 5 minutes away, or null, the cached header is returned unchanged.
                val authHeaderExpiresAt = cachedAuthHeader.expiresAt
                // Reuse the cached token unless it is expired or expires within a minute
                if (authHeaderExpiresAt == null ||
                    (authHeaderExpiresAt >= clock.now() &&
                            clock.now().plus(1.minutes) <= authHeaderExpiresAt)
                ) {

                    cachedAuthHeader
                } else {
                    Logger.info(
                        "Refreshing token which is expired or is close to its expiration time. " +
                                "expiresAt=$authHeaderExpiresAt"
                    )
                    enterpriseAccountProvider.getAuthHeader(account.id, true)
                }
            }

            Logger.info("Fetched token will expire at ${authHeader.expiresAt}")

            // Non-bearer values are handed to the IDE as a raw Authorization header
            val headers = if (authHeader.value.startsWith("Bearer ")) {
                allHeadersFrom(customHeaderContributors)
            } else {
                allHeadersFrom(customHeaderContributors) +
                        ("Authorization" to authHeader.value)
            }
            // The token is sent without its "Bearer " prefix. A header with no expiry is reported
            // as expiring 5 minutes from now, so the IDE always gets a concrete time.
            // proxySettings runs inside the try, so its exceptions also become Error responses.
            return EnterpriseIntelliJAuthResponse.Success(
                token = authHeader.value.removePrefix("Bearer "),
                expiresAt = authHeader.expiresAt ?: clock.now().plus(5.minutes),
                customHeaders = headers,
                proxySettings = proxySettings(),
            )

        } catch (t: LoginRequiredException) {
            Logger.warn(t, "Failed to get JetBrains IDE Services access token. Login Required.")
            return EnterpriseIntelliJAuthResponse.Error(
                type = EnterpriseIntelliJAuthResponse.Error.Type.LOGIN_REQUIRED,
                message = "Failed to get JetBrains IDE Services access token. ${t.message}"
            )
        } catch (t: NetworkConnectivityException) {
            Logger.warn(t, "Failed to get JetBrains IDE Services access token. Network error.")
            return EnterpriseIntelliJAuthResponse.Error(
                type = EnterpriseIntelliJAuthResponse.Error.Type.CONNECTION_ERROR,
                message = "Failed to get JetBrains IDE Services access token. ${t.message}"
            )
        } catch (t: Throwable) {
            // If the coroutine was cancelled, ensureActive rethrows the cancellation instead of
            // reporting it to the IDE as OTHER_ERROR.
            currentCoroutineContext().ensureActive()
            Logger.warn(t, "Failed to get JetBrains IDE Services access token.")
            return EnterpriseIntelliJAuthResponse.Error(
                type = EnterpriseIntelliJAuthResponse.Error.Type.OTHER_ERROR,
                message = "Failed to get JetBrains IDE Services access token. ${t.message}"
            )
        }
    }

    /**
     * Posts the serialized response to the request's callback URL, with the request's
     * callbackToken as the Authorization header and the connection closed after one exchange.
     */
    private suspend fun deliverResponse(
        req: EnterpriseIntelliJAuthRequest,
        resData: EnterpriseIntelliJAuthResponse
    ) {
        try {
            val request = Request.Builder()
                .post(
                    json.encodeToString<EnterpriseIntelliJAuthResponse>(resData)
                        .toRequestBody("application/json".toMediaType())
                )
                .url(req.callbackUrl)
                .header("User-Agent", Build.userAgent)
                .header("Authorization", req.callbackToken)
                .header("Connection", "close")
                .build()

            // The host is checked on the URL parsed by the built request, and the check runs
            // before any network call. If it fails, the thrown IllegalArgumentException is caught
            // below and logged, and nothing carrying the callback token is sent.
            require(isLoopbackHost(request.url.host)) {
                "Callback URL must point to the local machine: ${request.url.host}"
            }

            // use closes the response when done; the body is read only in the failure branch, to
            // log the IDE's message.
            intelliJResponseManager.httpClient.newCall(request).await().use { resp ->
                if (resp.isSuccessful) {
                    Logger.info("Delivered enterprise token to ${request.url}")
                } else {
                    Logger.info("Failed to deliver Enterprise token to ${request.url}. " +
                        "IDE response ${resp.code} with message: ${resp.body?.use { it.charStream().use(Reader::readText) }}")
                }
            }
        } catch (t: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.warn(t, "Failed to deliver Enterprise token")
        }


    }

    internal suspend fun proxySettings(): EnterpriseIntelliJAuthResponse.Success.ProxySettings? {
        // The cast to SelfSettings throws ClassCastException for any other settings type;
        // grabEnterpriseToken's catch reports it as OTHER_ERROR.
        val settings = (settingsManager.settings.value as SelfSettings).proxy
        val proxy = when (settings.type) {
            // The client's fixed proxy takes precedence; if there is none, the selector's first
            // choice for the enterprise server URL is used.
            ProxyType.System, ProxyType.Automatic -> {
                val httpClient = downloadManager.createSession().httpClient
                httpClient.proxy
                    ?: trySelect(httpClient.proxySelector)
            }

            ProxyType.Disabled -> return null
            // Manual modes are answered straight from the stored host, port and username, plus the
            // proxy password, with no pacUrl.
            ProxyType.HTTP, ProxyType.SOCKS -> {
                return EnterpriseIntelliJAuthResponse.Success.ProxySettings(
                    type = toResponseProxyType(settings.type) ?: return null,
                    proxyHost = settings.host,
                    proxyPort = settings.port,
                    login = settings.auth.username,
                    password = settingsManager.proxyPassword
                )
            }
        } ?: return null
        // A DIRECT proxy has no socket address, so it ends here with null; a DIRECT type would
        // also map to null in the next step.
        val address = proxy.address() as? InetSocketAddress ?: return null
        return EnterpriseIntelliJAuthResponse.Success.ProxySettings(
            type = proxy.type()?.let { toResponseProxyType(it) } ?: return null,
            pacUrl = when (settings.type) {
                ProxyType.Automatic -> settings.configurationUrl
                else -> null
            },
            proxyHost = address.hostName,
            proxyPort = address.port,
            login = settings.auth.username,
            password = settingsManager.proxyPassword,
        )
    }

    private fun isLoopbackHost(host: String): Boolean {
        return try {
            InetAddress.getAllByName(host).all { it.isLoopbackAddress }
        } catch (e: UnknownHostException) {
            false
        }
    }

    /**
     * Asks the selector which proxy it would use for the enterprise server URL, or for the default
     * URL when no machine config exists. Any error, such as a malformed URL, is logged at debug
     * level and yields null, meaning no proxy.
     */
    private fun trySelect(proxySelector: ProxySelector): Proxy? {
        try {
            val tbeHost =
                enterpriseConfigManager.config.value?.machineConfig?.tbeServerUrl
                    ?: "https://jetbrains.com"
            return proxySelector.select(URI(tbeHost)).firstOrNull()
        } catch (t: Throwable) {
            Logger.debug(t)
            return null
        }
    }

    /**
     * Only HTTP and SOCKS have response equivalents; any other mode maps to null, and the caller
     * then returns no proxy settings at all.
     */
    private fun toResponseProxyType(type: ProxyType): EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType? {
        return when (type) {
            ProxyType.HTTP -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.HTTP
            ProxyType.SOCKS -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.SOCKS
            else -> null
        }
    }

    /**
     * Maps java.net proxy types; DIRECT has no response equivalent and yields null.
     */
    private fun toResponseProxyType(type: Proxy.Type): EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType? {
        return when (type) {
            Proxy.Type.HTTP -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.HTTP
            Proxy.Type.SOCKS -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.SOCKS
            else -> null
        }
    }
}
