/*
 * Builds one OkHttp client per session from the proxy settings, the certificate context and a disk
 * cache. It then uses that client for form POSTs, JSON POSTs and GETs, each returning a
 * DownloadResult together with the response bytes. The init block runs its setup in a fixed order:
 * pool, protocol and dispatcher, then proxy, then certificates and retry, then the cache. The
 * request methods turn exceptions into a failed DownloadResult with an empty byte array rather
 * than throwing, and they close every response they open. Log texts and the JSON media type come
 * from a string table that the companion object builds once.
 */
package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.serialization.json.JsonObject
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import kotlin.coroutines.AbstractCoroutineContextElement

/**
 * As an AbstractCoroutineContextElement keyed by DownloadSession.Key, an instance can be placed in
 * a coroutine context and found there by that key.
 */
internal class DownloadSessionImpl(private val settingsManager: SettingsManager,
                                   private val certificateManager: CertificateManager,
                                   downloadManager: DownloadManager
) : AbstractCoroutineContextElement(DownloadSession.Key), DownloadSession {

    /**
     * Assigned once in init, so each new session builds its own client.
     */
    override val httpClient: OkHttpClient

    init {
        var builder = OkHttpClient.Builder()
            .connectionPool(connectionPool)
            // force HTTP 1.1
            .protocols(listOf(Protocol.HTTP_1_1))
            .dispatcher(Dispatcher(executorService))

        // Returns the builder unchanged when the proxy is off, when no selector is found, or when
        // setup throws.
        builder = setupProxy(builder)

        // Certificates are set after the proxy. Without a context from certificateManager the
        // builder keeps its default TLS trust.
        builder = setupTrustedCertificates(builder).retryOnConnectionFailure(true)
        // max 50mb
        builder = builder.cache(Cache(
          directory = downloadManager.getDownloadDirectory(),
          maxSize = 50_000_000L)
        )
        httpClient = builder.build()
    }

    /**
     * Each map entry becomes one form field. An empty map sends an empty form body.
     */
    override suspend fun post(url: String, query : Map<String, String>, authorization: String?): Pair<DownloadResult, ByteArray> {

        val bodyBuilder = FormBody.Builder()
        query.forEach { (name, value) ->
            bodyBuilder.add(name, value)
        }
        val requestBuilder = createNewRequest(url, authorization).post(bodyBuilder.build())
        return makeCall(requestBuilder, url)
    }

    override suspend fun post(url: String, json: JsonObject): Pair<DownloadResult, ByteArray> {
        // The JSON is sent as its toString text, with the media type taken from string table entry
        // 12.
        val requestBuilder = createNewRequest(url, null).post(json.toString().toRequestBody(stringTable[12].toMediaType()))
        return makeCall(requestBuilder, url)
    }

    /**
     * Failures are handled in two stages: an IOException from the call is mapped with the URL, and
     * any other Throwable becomes Failed, using its message or a table fallback.
     */
    private suspend fun makeCall(requestBuilder: Request.Builder, url: String): Pair<DownloadResult, ByteArray> {
        val empty = ByteArray(0)
        val response = try {
            httpClient.newCall(requestBuilder.build()).await()
        } catch (e: IOException) {
            return Pair(e.toDownloadResult(url), empty)
        } catch (e: Throwable) {
            return Pair(DownloadResult.Failed(e.message ?: stringTable[3]), empty)
        }

        return try {
            // use closes the response even when building the result or reading the body throws.
            response.use { r: Response ->

                val downloadResult = r.toDownloadResult()
                // The result comes from the response itself, so a failed body read still returns
                // that result but with empty bytes.
                val body = readBody(r)
                Pair(downloadResult, body ?: empty)
            }
        } catch (e: Throwable) {
            Logger.info(e, stringTable[10] + url + stringTable[19] + e.message)

            Pair(DownloadResult.Failed(e.message ?: stringTable[3]), empty)
        }
    }

    /**
     * Returns null when there is no body or reading it fails; the failure is logged with the
     * request URL.
     */
    private fun readBody(response: Response): ByteArray? {
        return try {
            response.body?.use { it.bytes() }
        } catch (e: Throwable) {
            Logger.error(e, stringTable[18] + response.request.url)
            null
        }
    }

    suspend fun getAsync(url: String, maxsize: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean): Pair<DownloadResult, ByteArray> {
        val requestBuilder = createNewRequest(url, authorization).get().build()
        val empty = ByteArray(0)
        val response = try {
            httpClient.newCall(requestBuilder).await()
        } catch (e: IOException) {
            return Pair(e.toDownloadResult(url), empty)
        } catch (e: Throwable) {
            Logger.info(e, stringTable[8] + url + stringTable[11] + e.message)
            return Pair(DownloadResult.Failed(e.message ?: stringTable[1]), empty)
        }

        return try {
            response.use { r: Response ->

                if (r.code == 403) {
                    // On 403 the body is read as text for the message. The flag decides whether it
                    // is only logged or reported through progress.
                    val body = r.body?.use { it.string() }
                    if (suppressAuthorizationError) {
                        Logger.info(stringTable[15] + body)
                    } else {
                        // A missing body falls back to a table string; a null progress skips
                        // reporting.
                        progress?.error(body ?: stringTable[2])
                    }
                    // use is inline, so this return leaves getAsync directly while use still
                    // closes the response.
                    return Pair(r.toDownloadResult(), empty)
                }

                // Every other status, error codes included, returns its whole body read into
                // memory.
                val body = r.body?.use { it.byteStream().use{ input -> input.readBytes() } }
                Pair(r.toDownloadResult(), body ?: empty)
            }
        } catch (e: Throwable) {
            Logger.info(e, stringTable[5] + url + stringTable[19] + e.message)

            Pair(DownloadResult.Failed(e.message ?: stringTable[3]), empty)
        }
    }

    private fun setupProxy(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // The cast sits outside any try, so a settings value that is not SelfSettings throws from
        // the constructor.
        val proxySettings: ProxySettings = (settingsManager.settings.value as SelfSettings).proxy
        return setupProxy(builder, proxySettings)
    }

    fun setupProxy(builder: OkHttpClient.Builder, proxySettings: ProxySettings): OkHttpClient.Builder {
        // Both the enabled flag and the type must allow a proxy, or the builder is returned as it
        // is.
        if (!proxySettings.enabled || proxySettings.type === com.jetbrains.toolbox.datamodel.ProxyType.DISABLED) {
            return builder
        }

        try {
            // SYSTEM and AUTOMATIC install a ProxySelector; HTTP and SOCKS install one fixed
            // proxy.
            val useSelector = proxySettings.type === com.jetbrains.toolbox.datamodel.ProxyType.SYSTEM
                    || proxySettings.type === com.jetbrains.toolbox.datamodel.ProxyType.AUTOMATIC

            if (useSelector) {
                // If the chosen selector is null, the elvis returns the builder with neither a
                // proxy nor an authenticator.
                val proxySelector = if (proxySettings.type === com.jetbrains.toolbox.datamodel.ProxyType.SYSTEM) {
                    val proxySearch = ProxySearch()
                    // Linux gets four strategies, Windows three, and any other OS only OS_DEFAULT.
                    val linux = OS.isLinux()
                    if (linux) {
                        proxySearch.addStrategy(ProxySearch.Strategy.GNOME)
                        proxySearch.addStrategy(ProxySearch.Strategy.KDE)
                        proxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR)
                        proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX)
                    }

                    if (!linux) {
                        if (OS.isWindows()) {
                            proxySearch.addStrategy(ProxySearch.Strategy.WIN)
                            proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX)
                            proxySearch.addStrategy(ProxySearch.Strategy.JAVA)
                        } else {
                            proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT)
                        }

                    }
                    proxySearch.proxySelector
                } else {
                    // AUTOMATIC builds a PAC-based selector from configurationUrl.
                    ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
                }
                    ?: return builder

                builder.proxySelector(proxySelector)
            }

            if (!useSelector) {
                // Only types other than SYSTEM, AUTOMATIC and DISABLED reach here, and toJavaType
                // throws for any it does not map.
                builder.proxy(Proxy(toJavaType(proxySettings.type), InetSocketAddress(proxySettings.host,
                    proxySettings.port)))
            }

            // Set on both the selector path and the fixed-proxy path.
            builder.proxyAuthenticator(ProxyAuthenticator(settingsManager))
        } catch (e: Throwable) {
            // A throw partway through leaves whatever was already applied, for example a proxy
            // without its authenticator.
            Logger.info(e, stringTable[4])
        }

        return builder
    }

    private fun setupTrustedCertificates(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        try {
            // If currentContext throws, the error is logged and the default TLS setup stays.
            val context = certificateManager.currentContext()
            if (context != null) {
                builder.sslSocketFactory(context.socketFactory, context.trustManager)
            }
        } catch (e: Throwable) {
            Logger.error(e, stringTable[6])
        }

        return builder
    }

    private fun toJavaType(type: com.jetbrains.toolbox.datamodel.ProxyType): Proxy.Type {
        return when (type) {
            com.jetbrains.toolbox.datamodel.ProxyType.DISABLED -> Proxy.Type.DIRECT
            com.jetbrains.toolbox.datamodel.ProxyType.HTTP -> Proxy.Type.HTTP
            com.jetbrains.toolbox.datamodel.ProxyType.SOCKS -> Proxy.Type.SOCKS
            else -> error(stringTable[14])
        }
    }

    companion object {
        /**
         * Built once per class load; every stringTable index used above refers into this array.
         */
        private val stringTable: Array<String> = decodeStringTable()

        // the table is packed in two segments, each with the length of its first entry and its own key
        private fun decodeStringTable(): Array<String> {
            // Sized for 22 entries across both segments.
            val table = arrayOfNulls<String>(22)
            var count = 0
            // Each Triple holds the segment data, the length of its first entry and the key used
            // for the whole segment.
            val segments = listOf(Triple("", 7, 46), Triple("", 15, 3))
            for ((data, firstLength, key) in segments) {
                var length = firstLength
                // Starting at -1 lets the increment at the top of the loop land on 0 for the first
                // entry.
                var index = -1
                do {
                    index++
                    table[count++] = decode(key, unmask(data.substring(index, index + length)))
                    // After an entry the index points at a length char. With a first length of 7,
                    // chars 0–6 form the entry, char 7 gives the next length, and the next entry
                    // starts at 8.
                    index += length
                    if (index < data.length) {
                        length = data[index].code
                    }
                } while (index < data.length)
            }
            // The cast assumes every slot was filled; any unfilled slot stays null behind a String
            // type.
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only entries shorter than two chars get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions, so position 9 uses the same mask as
                // position 2, namely 50, and that char is XORed with key xor 50.
                val mask = when (i % 7) {
                    0 -> 96
                    1 -> 81
                    2 -> 50
                    3 -> 18
                    4 -> 55
                    5 -> 84
                    else -> 38
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning returns the canonical instance of each decoded string.
            return String(chars).intern()
        }
    }
}
