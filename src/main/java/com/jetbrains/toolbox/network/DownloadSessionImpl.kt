/*
 * Builds one OkHttp client from the settings (proxy, trusted certificates, header contributors,
 * timeouts, an optional disk cache, logging and auth interceptors) plus a cache-less copy of it,
 * and runs GET and POST calls through them. Every request starts from createNewRequest, which sets
 * the user agent and, when asked, the authorization, Accept, If-None-Match and force-network
 * settings. The call paths return a DownloadResult paired with the body bytes and turn failures
 * into Failed results with an empty array rather than throwing. Cancellation is the exception,
 * because ensureActive rethrows it. The class also acts as a coroutine context element under the
 * DownloadSession key, and close releases the cache.
 */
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
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.io.readBytes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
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
import okhttp3.Dispatcher

/**
 * Settings are read once while the client is built in init, so later changes to the proxy, timeout
 * or logging settings do not affect an existing instance.
 */
class DownloadSessionImpl(
    private val settingsManager: SettingsManager,
    certificateContext: CertificateManagerContext?,
    private val proxyAuthenticator: ProxyAuthenticator,
    downloadCacheLocation: Path?,
    authInterceptors: List<AuthInterceptor>,
    customHeaderContributors: List<CustomHeaderContributor>,
    dispatcher: Dispatcher
) : AbstractCoroutineContextElement(DownloadSession), DownloadSession, java.io.Closeable {
    override val httpClient: OkHttpClient
    /**
     * Made from httpClient.newBuilder(), so it shares the same configuration, connection pool and
     * dispatcher and differs only in having no cache.
     */
    private val httpClientNoCache: OkHttpClient

    init {
        @Suppress("DEPRECATION")
        httpClient = OkHttpClient.Builder().connectionPool(connectionPool)
            .protocols(listOf(Protocol.HTTP_1_1))
            .dispatcher(dispatcher)
            .setupProxy()
            .setupTrustedCertificates(certificateContext)
            .setupCustomHeaders(customHeaderContributors)
            .retryOnConnectionFailure(true)
            .apply {
                val connectTimeout =
                    settingsManager.settings.value.network.connectTimeout
                // Only timeouts above 10 seconds replace OkHttp's defaults. For example, a 30 s
                // setting sets both the read and connect timeouts to 30 s, while a 5 s setting is
                // ignored.
                if (connectTimeout > 10.toDuration(DurationUnit.SECONDS)) {
                    readTimeout(connectTimeout)
                    connectTimeout(connectTimeout)
                }

                if (downloadCacheLocation != null) {
                    val cacheDir = downloadCacheLocation
                    val cache =
                        Cache(cacheDir.toFile(), 100 * 1000 * 1000.toLong() /*~100MB*/)
                    cache(cache)
                }

                // The application interceptor sees each logical call once, while the network
                // interceptor sees every network exchange, including redirects and retries.
                if (settingsManager.settings.value.advanced.httpLoggingVerbosity != HttpLoggingVerbosity.None) {
                    addInterceptor(HttpLogger.app(settingsManager.settings.value.advanced.httpLoggingVerbosity))
                    addNetworkInterceptor(HttpLogger.network(settingsManager.settings.value.advanced.httpLoggingVerbosity))
                }

                // OkHttp runs application interceptors in the order they are added, so the logger
                // added above sees a request before these auth interceptors change it.
                authInterceptors.forEach { interceptor ->
                    addInterceptor(interceptor)
                }
            }.build()

        // Requests made with noCache neither read cached responses nor store new ones.
        httpClientNoCache = httpClient.newBuilder().cache(null).build()
    }

    override suspend fun post(
        url: String,
        requestBody: Map<String, String>,
        customHeaders: Map<String, String>,
        isJson: Boolean,
        silent: Boolean
    ): Pair<DownloadResult, ByteArray> {
        // Builds a form-encoded body, and an empty map gives an empty form.
        val builder = FormBody.Builder()
        requestBody.entries.forEach { entry ->
            builder.add(entry.key, entry.value)
        }

        val body = builder.build()

        val post = createNewRequest(url, customHeaders, isJson).post(body)

        return makeCall(post, url, false, silent)
    }

    override suspend fun post(
        url: String,
        requestBody: JsonObject,
        customHeaders: Map<String, String>,
        isJson: Boolean
    ): Pair<DownloadResult, ByteArray> {
        val request = createNewRequest(url, customHeaders, isJson).post(
            requestBody.toString().toRequestBody("application/json".toMediaType())
        )

        return makeCall(request, url, false)
    }

    /** A request carrying [headers] besides the user agent. */
    private suspend fun createNewRequest(url: String, headers: Map<String, String>, isJson: Boolean): Request.Builder =
        createNewRequest(url, isJson = isJson).apply { headers.forEach { (name, value) -> header(name, value) } }

    private suspend fun makeCall(
        request: Request.Builder,
        url: String,
        noCache: Boolean,
        silent: Boolean = false
    ): Pair<DownloadResult, ByteArray> {
        // Returned as the body whenever the call fails or the response has no body.
        val bytes = ByteArray(0)
        val response: Response

        try {
            val call = (if (noCache) httpClientNoCache else httpClient).newCall(request.build())
            // With BlockingCalls in the context the calling thread blocks in execute; otherwise
            // the coroutine waits through await.
            response = if (coroutineContext[BlockingCalls] != null) {
                call.execute()
            } else {
                call.await()
            }
        } catch (e: IOException) {
            // A silent request (such as a metrics report) logs its failure only at debug level.
            if (silent) Logger.debug(e, "Failed to execute http request to $url") else Logger.warn(e, "Failed to execute http request to $url")
            return e.toDownloadResult(url) to bytes
        } catch (t: Throwable) {
            if (silent) Logger.debug(t, "Failed to execute http request to $url") else Logger.warn(t, "Failed to execute http request to $url")
            // Rethrows if the coroutine was cancelled, so cancellation propagates instead of being
            // reported as a Failed result.
            coroutineContext.ensureActive()
            return (t.message ?: "Unknown error").let { DownloadResult.Failed(it) } to bytes
        }

        return try {
            response.use {
                // A missing body gives the empty array, while the result still reflects the
                // response status; an unreadable body gives a Failed result.
                response.toDownloadResult() to (readBody(response) ?: bytes)
            }
        } catch (t: Throwable) {
            Logger.info(t, "Error reading $url. ${t.message}")
            // Unlike a failure to connect, this result includes the HTTP status, because a
            // response was received.
            return (t.message ?: "Unknown error").let { DownloadResult.Failed(it, response.code) } to bytes
        }
    }

    /**
     * Returns null when the response has no body. Read errors are logged and rethrown so that
     * makeCall's catch builds the Failed result with the status code.
     */
    private fun readBody(response: Response): ByteArray? {
        return try {
            response.body?.use { it.bytes() }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to read response from ${response.request.url}")
            throw t
        }
    }

    override suspend fun createNewRequest(
        url: String,
        authorization: String?,
        eTag: String?,
        noCache: Boolean,
        isJson: Boolean
    ): Request.Builder {
        // header replaces any earlier value of the same name, so a custom header applied
        // afterwards by the private overload overrides these.
        val request = Request.Builder().url(url)
            .header("User-Agent", Build.userAgent)
            .apply {
                // FORCE_NETWORK makes this request skip any cached response.
                if (noCache) this.cacheControl(CacheControl.FORCE_NETWORK)
            }
        authorization?.let { request.header("Authorization", it) }
        if (isJson) request.header("Accept", "application/json")
        eTag?.let { request.addHeader("If-None-Match", eTag) }
        return request
    }


    override suspend fun getAsync(
        url: String,
        timeout: Long,
        parentProgress: ActionProgress?,
        authorization: String?,
        isJson: Boolean,
        addPortToSha: Boolean
    ): Pair<DownloadResult, ByteArray> {
        val progress = parentProgress
        val request = createNewRequest(url, authorization, isJson = isJson).get().build()

        val bytes = ByteArray(0)

        val response: Response
        try {
            val call = httpClient.newCall(request)
            // A positive timeout, in milliseconds, bounds the whole call. For example, 5000 gives
            // 5 seconds. Zero or a negative value keeps only the client's timeouts.
            if (timeout > 0) call.timeout().timeout(timeout, TimeUnit.MILLISECONDS)
            // Always suspends, even when BlockingCalls is present in the context.
            response = call.await()
        } catch (e: IOException) {
            return e.toDownloadResult(url) to bytes
        } catch (t: Throwable) {
            // Checked before logging, so a cancelled coroutine neither logs nor returns a result.
            coroutineContext.ensureActive()
            Logger.info(t, "Error requesting $url. ${t.message}")
            return (t.message ?: "Unknown error").let { DownloadResult.Failed(it) } to bytes
        }

        return try {
            response.use {
                when (response.code) {
                    403 -> {
                        // The error body is read as text for the progress message. A null body
                        // falls back to the default text, and the caller always gets the empty
                        // array for a 403.
                        val errorBody = response.body.use { it?.string() }
                        progress?.error(errorBody?.let { trl(it) } ?: trl("Authorization required"))

                        response.toDownloadResult() to bytes
                    }

                    else -> {
                        // Every other status, including errors, returns whatever body bytes were
                        // sent.
                        response.toDownloadResult() to (response.body.use { bt -> bt?.byteStream()
                            .use { data -> data?.readBytes() } } ?: bytes)
                    }
                }
            }
        } catch (t: Throwable) {
            Logger.info(t, "Error reading $url. ${t.message}")
            return (t.message ?: "Unknown error").let { DownloadResult.Failed(it, response.code) } to bytes
        }
    }

    override fun close() {
        // Only the disk cache is closed, and only if one was configured.
        httpClient.cache?.close()
    }

    private fun OkHttpClient.Builder.setupProxy(): OkHttpClient.Builder =
        setupProxy(settingsManager.settings.value.proxy)

    private fun OkHttpClient.Builder.setupProxy(proxy: ProxySettings): OkHttpClient.Builder {
        // A disabled proxy sets neither a proxy nor the proxy authenticator.
        if (proxy.type == ProxyType.Disabled) {
            return this
        }

        try {
            when (proxy.type) {
                ProxyType.System, ProxyType.Automatic -> {
                    // For System, ProxySearch tries the strategies added for the current OS in the
                    // order they are added. Linux and Windows also read Firefox settings, and Mac
                    // uses the OS default.
                    val proxySelector = if (proxy.type == ProxyType.System) {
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

                            OS.Type.Mac -> {
                                proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT)
                            }
                        }

                        proxySearch.proxySelector
                    } else {
                        // Automatic builds a selector from the PAC script at the configured URL.
                        ProxyUtil.buildPacSelectorForUrl(proxy.configurationUrl)
                    }

                    // If no selector is found, the builder is returned unchanged and the proxy
                    // authenticator is not installed.
                    proxySelector ?: return this

                    proxySelector(proxySelector)
                }

                else -> {
                    // For HTTP or SOCKS, every connection goes through the fixed host and port.
                    proxy(Proxy(proxy.type.toJavaType(), java.net.InetSocketAddress(proxy.host, proxy.port)))
                }
            }
            proxyAuthenticator(proxyAuthenticator)
        } catch (t: Throwable) {
            // Any failure here, including an unsupported type from toJavaType, is only logged, and
            // the client is built without the remaining proxy setup.
            Logger.info(t, "Failed to evaluate proxy")
        }

        return this
    }

    private fun OkHttpClient.Builder.setupTrustedCertificates(context: CertificateManagerContext?): OkHttpClient.Builder {
        try {
            context?.let {
                // A null context leaves OkHttp's default TLS setup. A failure is logged and the
                // default setup is likewise kept.
                sslSocketFactory(it.socketFactory, it.trustManager)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to add trusted certificates")
        }

        return this
    }

    /**
     * setupProxy handles Disabled, System and Automatic before reaching here, so only HTTP and
     * SOCKS arrive from that path.
     */
    private fun ProxyType.toJavaType(): Proxy.Type {
        when (this) {
            ProxyType.Disabled -> return Proxy.Type.DIRECT
            ProxyType.HTTP -> return Proxy.Type.HTTP
            ProxyType.SOCKS -> return Proxy.Type.SOCKS
            else -> error("Unsupported")
        }
    }
}
