package com.jetbrains.toolbox.network

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonObject
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Path
import org.tinylog.kotlin.Logger
import kotlin.coroutines.AbstractCoroutineContextElement

/**
 * As an AbstractCoroutineContextElement keyed by DownloadSession, the session can be put into a
 * coroutine context and looked up there by that key.
 */
class DownloadSessionImpl(
    private val settingsManager: SettingsManager,
    certificateContext: CertificateManagerContext?,
    private val proxyAuthenticator: ProxyAuthenticator,
    downloadCacheLocation: Path?,
    customHeaderContributors: List<CustomHeaderContributor>,
) : AbstractCoroutineContextElement(DownloadSession), DownloadSession {

    /**
     * Built once in the constructor and limited to HTTP/1.1. Builder steps run in the order
     * written, so the proxy, certificate and header setup are applied before the timeouts, cache
     * and interceptors.
     */
    override val httpClient = OkHttpClient.Builder()
        .connectionPool(connectionPool)
        .protocols(listOf(Protocol.HTTP_1_1))
        .dispatcher(dispatcher)
        .setupProxy()
        .retryOnConnectionFailure(true)
        .setupTrustedCertificates(certificateContext)
        .setupCustomHeaders(customHeaderContributors)
        .apply {
            val settings = (settingsManager.settings.value as SelfSettings).network
            // The timeouts are overridden only above 10 seconds. For example, 30s sets both read
            // and connect timeouts to 30s, while 5s or exactly 10s leaves the builder's values
            // unchanged.
            if (settings.connectTimeout > 10.seconds) {
                readTimeout(settings.connectTimeout)
                connectTimeout(settings.connectTimeout)
            }

            downloadCacheLocation?.let {
                // Caps the disk cache at 100000000 bytes (about 100 MB); close() releases it.
                cache(Cache(it.toFile(), 100000000))
            }

            val verbosity = (settingsManager.settings.value as SelfSettings).advanced.httpLoggingVerbosity
            // The application interceptor sees each call once. The network interceptor sees every
            // request that reaches the network, including redirects, and nothing for cache hits.
            if (verbosity != HttpLoggingVerbosity.None) {
                addInterceptor(HttpLogger.app(verbosity))
                addNetworkInterceptor(HttpLogger.network(verbosity))
            }
        }
        .build()

    /**
     * Only the cache is closed; the connection pool and dispatcher passed to the builder are left
     * running.
     */
    override fun close() {
        httpClient.cache?.close()
    }

    override suspend fun post(
        url: String,
        query: Map<String, String>,
        authorization: String?,
    ): Pair<DownloadResult, ByteArray> {
        // Fields are added in the map's iteration order; an empty map gives an empty form body.
        val body = FormBody.Builder().also { formBodyBuilder ->
            query.forEach { (k, v) -> formBodyBuilder.add(k, v) }
        }.build()

        val request = createNewRequest(url, authorization).post(body)

        return makeCall(request, url)
    }

    override suspend fun post(
        url: String,
        json: JsonObject,
        authorization: String?,
    ): Pair<DownloadResult, ByteArray> {
        val request = createNewRequest(url, authorization)
            .post(json.toString().toRequestBody("application/json".toMediaType()))

        return makeCall(request, url)
    }

    /**
     * Shared by both post overloads. The body bytes come back only through the second element, and
     * any failure returns an empty array.
     */
    private suspend fun makeCall(request: Request.Builder, url: String): Pair<DownloadResult, ByteArray> {
        val emptyBody = ByteArray(0)
        val response = try {
            httpClient.newCall(request.build()).await()
        } catch (ex: IOException) {
            // Network and IO failures are mapped together with the URL, so the result can tell
            // connection problems apart from generic errors.
            return Pair(toDownloadResult(ex, url), emptyBody)
        } catch (t: Throwable) {
            // If the coroutine was cancelled, this rethrows the cancellation instead of reporting
            // it as a Failed download.
            coroutineContext.ensureActive()
            return Pair(DownloadResult.Failed(t.message ?: "Unknown error"), emptyBody)
        }

        return try {
            // use closes the response even if reading throws. A body that fails to read
            // yields a Failed result with an empty array.
            response.use { Pair(toDownloadResult(it), readBody(it) ?: emptyBody) }
        } catch (t: Throwable) {
            // This is reached when status mapping or readBody throws; the already computed result
            // is replaced by Failed.
            Logger.info(t, "Error reading ${url}. ${t.message}")
            Pair(DownloadResult.Failed(t.message ?: "Unknown error"), emptyBody)
        }
    }

    /**
     * Read errors are logged and rethrown, so the caller reports a failure.
     */
    private fun readBody(response: Response): ByteArray? {
        try {
            // A response with no body yields null, which makeCall turns into an empty array.
            return response.body?.use { it.bytes() }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to read response from ${response.request.url}")
            throw t
        }
    }

    override suspend fun getAsync(
        url: String,
        maxsize: Long,
        progress: ActionProgress?,
        authorization: String?,
        suppressAuthorizationError: Boolean,
    ): Pair<DownloadResult, ByteArray> {
        // Converts the raw authorization string into an Authorizer and delegates to the Authorizer
        // overload.
        return getAsync(url, maxsize, progress, authorization.toAuthorizer(), suppressAuthorizationError)
    }

    override suspend fun createNewRequest(url: String, authorizer: Authorizer, eTag: String?, noCache: Boolean): Request.Builder {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", Build.userAgent)
            .apply { if (noCache) cacheControl(CacheControl.FORCE_NETWORK) }
        // May throw AuthorizerException, which the Authorizer-based getAsync catches and maps.
        request.addAuthorizer(this, authorizer)
        // With an ETag, the server can answer 304 when the resource is unchanged.
        eTag?.let { request.addHeader("If-None-Match", it) }
        return request
    }

    override suspend fun getAsync(
        url: String,
        maxsize: Long,
        progress: ActionProgress?,
        authorizer: Authorizer,
        suppressAuthorizationError: Boolean,
    ): Pair<DownloadResult, ByteArray> {
        val request = try {
            createNewRequest(url, authorizer)
                .get()
                .build()
        } catch (ex: AuthorizerException) {
            // NoNetwork maps to NotConnected; every other authorizer failure maps to Failed with
            // the exception's message.
            return if (ex == AuthorizerException.NoNetwork)
                Pair(DownloadResult.NotConnected(ex.message), ByteArray(0))
            else
                Pair(DownloadResult.Failed(ex.message), ByteArray(0))
        }

        val emptyBytes = ByteArray(0)
        val response = try {
            httpClient.newCall(request).await()
        } catch (ex: IOException) {
            return Pair(toDownloadResult(ex, url), emptyBytes)
        } catch (t: Throwable) {
            // As in makeCall, cancellation is rethrown before the error is logged and reported as
            // Failed.
            coroutineContext.ensureActive()
            Logger.info(t, "Error requesting ${url}. ${t.message}")
            return Pair(DownloadResult.Failed(t.message ?: "Unknown error"), emptyBytes)
        }

        try {
            return response.use { response ->
                authorizer.process(response)
                // For 403, the body is read as text and shown through progress (translated by
                // trl), unless it is suppressed. The return exits getAsync directly, and since use
                // is inline the response is still closed.
                if (response.code == 403) {
                    val errorBody = response.body?.use { it.string() }

                    if (suppressAuthorizationError) {
                        Logger.info("Suppressed authorization error: $errorBody")
                    } else {
                        progress?.error(errorBody?.let(::trl) ?: trl("Authorization required"))
                    }

                    return Pair(toDownloadResult(response), emptyBytes)

                }

                // Both the body and its stream are closed after readBytes; a missing body gives
                // empty bytes with the status-based result.
                val bytes = response.body?.use { responseBody -> responseBody.byteStream().use { it.readBytes() } }
                Pair(toDownloadResult(response), bytes ?: emptyBytes)
            }
        } catch (t: Throwable) {
            // This also covers failures thrown by authorizer.process and by the 403 branch.
            Logger.info(t, "Error reading ${url}. ${t.message}")
            return Pair(DownloadResult.Failed(t.message ?: "Unknown error"), emptyBytes)
        }
    }

    private fun OkHttpClient.Builder.setupProxy(): OkHttpClient.Builder {
        // Proxy settings are read at build time, so changing them needs a new session.
        return setupProxy((settingsManager.settings.value as SelfSettings).proxy)
    }

    private fun OkHttpClient.Builder.setupProxy(proxySettings: ProxySettings): OkHttpClient.Builder {
        // When the proxy is disabled by either flag, the builder keeps OkHttp's default proxy
        // selection.
        if (proxySettings.enabled && proxySettings.type != ProxyType.DISABLED) {
            try {
                // SYSTEM probes OS-specific sources through ProxySearch; AUTOMATIC builds a PAC
                // selector from configurationUrl.
                if (proxySettings.type == ProxyType.SYSTEM || proxySettings.type == ProxyType.AUTOMATIC) {
                    val proxySelector = if (proxySettings.type == ProxyType.SYSTEM) {
                        val proxySearch = ProxySearch()
                        when (OS.type) {
                            OS.Type.Linux -> {
                                proxySearch.addStrategy(ProxySearch.Strategy.GNOME)
                                proxySearch.addStrategy(ProxySearch.Strategy.KDE)
                                proxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR)
                                proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX)
                            }
                            OS.Type.Windows -> {
                                proxySearch.addStrategy(ProxySearch.Strategy.WIN)
                                proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX)
                                proxySearch.addStrategy(ProxySearch.Strategy.JAVA)
                            }
                            // Other OS types add no strategy, so the selector may come back null.
                            OS.Type.Mac -> proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT)
                            else -> {}
                        }
                        proxySearch.proxySelector
                    } else {
                        ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
                    }

                    // With no selector, the proxy setup is skipped and no proxy authenticator is
                    // installed either.
                    if (proxySelector == null) return this
                    this.proxySelector(proxySelector)
                } else {
                    // Manual HTTP or SOCKS proxy at host:port; toJavaType throws for other types,
                    // and that is caught below.
                    proxy(
                        Proxy(
                            proxySettings.type.toJavaType(),
                            InetSocketAddress(proxySettings.host, proxySettings.port)
                        ))
                }

                // The authenticator is installed only after a proxy or selector has been set.
                proxyAuthenticator(this@DownloadSessionImpl.proxyAuthenticator)
            } catch (t: Throwable) {
                Logger.info(t, "Failed to evaluate proxy")
            }
        }
        return this
    }

    private fun OkHttpClient.Builder.setupTrustedCertificates(context: CertificateManagerContext?): OkHttpClient.Builder {
        // A null context keeps the platform's default trust; a failure is logged and the default
        // also stays.
        try {
            context?.let {
                sslSocketFactory(
                    context.socketFactory,
                    context.trustManager
                )
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to add trusted certificates")
        }
        return this
    }
}

/**
 * Maps only the manual proxy types; SYSTEM and AUTOMATIC reach the else branch and throw.
 */
private fun ProxyType.toJavaType(): Proxy.Type {
    return when (this) {
        ProxyType.DISABLED -> Proxy.Type.DIRECT
        ProxyType.HTTP -> Proxy.Type.HTTP
        ProxyType.SOCKS -> Proxy.Type.SOCKS
        else -> throw IllegalStateException("Unsupported")
    }
}
