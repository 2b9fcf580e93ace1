/*
 * Builds an access token for an IDE backend from the active Enterprise account and posts it back
 * to the callback the IDE supplied. handleCommand runs grabEnterpriseToken and then
 * deliverResponse. grabEnterpriseToken needs a loaded Enterprise config and waits for an active
 * account. It then reuses or refreshes the cached auth and packs the token, expiry, extra headers
 * and proxy settings into a Success; failures become typed Error values instead of exceptions.
 * proxySettings turns the app's proxy settings into the response shape. For Automatic and System
 * modes it resolves the proxy through a download session's HTTP client.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.intellij.notifications.IntellijNotificationsHttpClientProvider
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.allHeadersFrom
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI

import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Facilitates the authentication of IDE backends using the active Enterprise organization.
 */
@VisibleForTesting
class EnterpriseIntelliJAuthManagerImpl(
    private val accountManager: AccountManager,
    private val config: EnterpriseConfigManager,
    private val downloadManager: DownloadManager,
    private val settingsManager: SettingsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val intellijNotificationsHttpClientProvider: IntellijNotificationsHttpClientProvider,
    private val customHeaderContributors: List<@JvmWildcard CustomHeaderContributor>,
    private val clock: Clock,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider = accountManager.enterprise,
) : EnterpriseIntelliJAuthManager {
    /**
     * Only used to encode the response body in deliverResponse; encodeDefaults puts fields that
     * still hold their default values into the JSON the IDE receives.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Because grabEnterpriseToken turns its failures into Error values, the IDE gets a reply in
     * both the success and failure cases; cancellation still propagates.
     */
    suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest) {
        Logger.info("Starting to handle IDE token request")
        val response = grabEnterpriseToken(request.requireNew)
        deliverResponse(request, response)
    }

    override suspend fun grabEnterpriseToken(requireNew: Boolean): EnterpriseIntelliJAuthResponse {
        return try {
            // A failed check throws IllegalStateException, which only the Throwable branch
            // catches, so a missing config is reported as OTHER_ERROR.
            check(config.config.value != null) { "No active Enterprise organization is available." }

            Logger.info("Awaiting active Enterprise Account")
            // A timeout yields null, which becomes LoginRequiredException and so a LOGIN_REQUIRED
            // error carrying that message.
            val account = withTimeoutOrNull(30.seconds) {
                enterpriseAccountProvider.activeAccount.firstNotNull()
            } ?: throw LoginRequiredException("No active Enterprise Account.")

            Logger.info("Fetching token")
            // With requireNew the cache is skipped and a refresh is always forced, even if the
            // cached token is still fresh.
            val authHeader = if (requireNew) {
                enterpriseAccountProvider.getAuth(account.id, true)
            } else {
                // The cached value is kept when it has no expiry or at least one minute remains;
                // e.g. with 30 seconds left it is refreshed, with 5 minutes left it is reused.
                val cachedValue = enterpriseAccountProvider.getAuth(account.id, false)
                val expiresAt = cachedValue.expiresAt

                // Either we don't have a defined expiration, or the one we have isn't almost expired.
                if (expiresAt == null ||
                    expiresAt >= clock.now() &&
                    clock.now().plus(1.minutes) <= expiresAt
                ) {
                    cachedValue
                } else {
                    Logger.info("Refreshing token which is expired or is close to its expiration time. expiresAt=$expiresAt")
                    enterpriseAccountProvider.getAuth(account.id, true)
                }
            }
            Logger.info("Fetched token will expire at ${authHeader.expiresAt}")

            // Contributor headers are added first, so when the auth value is not a Bearer token
            // the Authorization entry put afterwards replaces any contributor value. A Bearer
            // token is not sent as a header; it travels only in the token field.
            val headers = buildMap {
                putAll(allHeadersFrom(customHeaderContributors))
                if (!authHeader.header.startsWith("Bearer ")) {
                    put("Authorization", authHeader.header)
                }
            }

            // When no expiry is known the IDE is told the token lasts 5 minutes from now, which
            // bounds how long it will reuse it.
            EnterpriseIntelliJAuthResponse.Success(
                token = authHeader.header.removePrefix("Bearer "),
                expiresAt = authHeader.expiresAt ?: clock.now().plus(5.minutes),
                headers = headers,
                proxySettings = proxySettings(),
            )
        } catch (e: LoginRequiredException) {
            Logger.warn(e, "Failed to get JetBrains IDE Services access token. Login Required.")
            EnterpriseIntelliJAuthResponse.Error(
                type = EnterpriseIntelliJAuthResponse.Error.Type.LOGIN_REQUIRED,
                message = "Failed to get JetBrains IDE Services access token. ${e.message}",
            )
        } catch (e: NetworkConnectivityException) {
            Logger.warn(e, "Failed to get JetBrains IDE Services access token. Network error.")
            EnterpriseIntelliJAuthResponse.Error(
                type = EnterpriseIntelliJAuthResponse.Error.Type.CONNECTION_ERROR,
                message = "Failed to get JetBrains IDE Services access token. ${e.message}",
            )
        } catch (t: Throwable) {
            // If the coroutine was cancelled this rethrows, so a CancellationException caught by
            // the Throwable branch is not turned into an error response.
            currentCoroutineContext().ensureActive()
            Logger.warn(t, "Failed to get JetBrains IDE Services access token.")
            EnterpriseIntelliJAuthResponse.Error(
                type = EnterpriseIntelliJAuthResponse.Error.Type.OTHER_ERROR,
                message = "Failed to get JetBrains IDE Services access token. ${t.message}",
            )
        }
    }

    /**
     * POSTs the serialized response to the request's callbackUrl and authenticates with its
     * callbackToken; any failure is only logged, so the caller never learns whether delivery
     * succeeded.
     */
    private suspend fun deliverResponse(req: EnterpriseIntelliJAuthRequest, resData: EnterpriseIntelliJAuthResponse) {
        try {
            val request = Request.Builder()
                .post(EnterpriseIntelliJAuthResponse.serializer()
                    .let { json.encodeToString(it, resData) }
                    .toRequestBody("application/json".toMediaType()))
                .url(req.callbackUrl)
                .header("User-Agent", Build.userAgent)
                .header("Authorization", req.callbackToken)
                .header("Connection", "close")
                .build()
            // use closes the response; on a non-2xx status the body is read only for the log
            // message.
            intellijNotificationsHttpClientProvider.httpClient.newCall(request).await().use { response ->
                if (response.isSuccessful) {
                    Logger.info("Delivered enterprise token to ${request.url}")
                } else {
                    val body = response.body?.use { it.charStream().readText() }
                    Logger.info("Failed to deliver Enterprise token to ${request.url}. IDE response ${response.code} with message: $body")
                }
            }
        } catch (e: Exception) {
            // Same cancellation check as in grabEnterpriseToken: a cancelled job is rethrown
            // rather than logged as a delivery failure.
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Failed to deliver Enterprise token")
        }
    }

    /**
     * Returns null when the proxy is disabled or the resolved proxy cannot be described by host,
     * port and HTTP/SOCKS type. The cast throws if the settings are not SelfSettings, and that
     * surfaces as OTHER_ERROR in grabEnterpriseToken.
     */
    internal suspend fun proxySettings(): EnterpriseIntelliJAuthResponse.Success.ProxySettings? {
        val selfSettings = settingsManager.settings.value as SelfSettings
        val proxySettings = selfSettings.proxy

        return when (proxySettings.type) {
            ProxyType.Automatic, ProxyType.System -> {
                // Prefers the proxy fixed on the session's client and falls back to asking its
                // selector for the Enterprise server URL; configurationUrl is only sent in
                // Automatic mode.
                val session = downloadManager.createSession()
                val proxy = session.httpClient.proxy
                    ?: trySelect(session.httpClient.proxySelector)
                    ?: return null
                // A DIRECT proxy or one without an InetSocketAddress cannot be expressed as host
                // and port, so no proxy settings are sent.
                val address = proxy.address() as? InetSocketAddress
                    ?: return null

                EnterpriseIntelliJAuthResponse.Success.ProxySettings(
                    // Host, port and type come from the proxy the JVM resolved.
                    type = proxy.type().toResponseProxyType()
                        ?: return null,
                    configurationUrl = proxySettings.configurationUrl.takeIf { proxySettings.type == ProxyType.Automatic },
                    host = address.hostName,
                    port = address.port,
                    authenticationLogin = proxySettings.auth.username,
                    passwordBase64 = settingsManager.getProxyPassword(),
                )
            }

            // Manual modes copy host and port straight from the settings; the login and stored
            // password are sent the same way as in the resolved case.
            ProxyType.HTTP, ProxyType.SOCKS -> {
                EnterpriseIntelliJAuthResponse.Success.ProxySettings(
                    type = proxySettings.type.toResponseProxyType()
                        ?: return null,
                    host = proxySettings.host,
                    port = proxySettings.port,
                    authenticationLogin = proxySettings.auth.username,
                    passwordBase64 = settingsManager.getProxyPassword(),
                )
            }

            // Disabled sends no proxy block, so the IDE is given no proxy.
            ProxyType.Disabled -> null
        }
    }

    /**
     * Returns the first [Proxy] the [ProxySelector] offers for the Enterprise server URL,
     * or null if there is none or the lookup fails.
     */
    private fun trySelect(selector: ProxySelector): Proxy? {
        // Any failure, such as a malformed server URL, is logged at debug level and treated as no
        // proxy.
        return try {
            val enterpriseConfig = enterpriseConfigManager.config.value
            // Without a configured server URL, the selector is asked about a fixed public URL
            // instead.
            val uriString = enterpriseConfig?.machineConfig?.tbeServerUrl ?: "https://jetbrains.com"
            selector.select(URI(uriString)).firstOrNull()
        } catch (t: Throwable) {
            Logger.debug(t)
            null
        }
    }

    /**
     * Only HTTP and SOCKS map to a response type; the else branch covers the other modes, which
     * this mapping is never called with.
     */
    private fun ProxyType.toResponseProxyType() = when (this) {
        ProxyType.HTTP -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.HTTP
        ProxyType.SOCKS -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.SOCKS
        else -> null
    }

    /**
     * Proxy.Type.DIRECT maps to null, which makes proxySettings return null.
     */
    private fun Proxy.Type.toResponseProxyType(): EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType? = when (this) {
        Proxy.Type.HTTP -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.HTTP
        Proxy.Type.SOCKS -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.SOCKS
        else -> null
    }
}
