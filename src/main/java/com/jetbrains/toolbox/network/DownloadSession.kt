package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.coroutines.CoroutineContext

/**
 * Being a CoroutineContext.Element, the session can be read from the running coroutine's context
 * with this Key.
 */
interface DownloadSession : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<DownloadSession>
    /**
     * A request with the program's user agent and the session's settings; [authorization] is sent as
     * the Authorization header, [eTag] as If-None-Match, [noCache] skips the HTTP cache and [isJson]
     * asks for JSON.
     */
    suspend fun createNewRequest(url: String, authorization: String? = null, eTag: String? = null, noCache: Boolean = false, isJson: Boolean = false): Request.Builder
    /**
     * Returns the download outcome paired with the raw body bytes.
     */
    suspend fun getAsync(url: String, timeout: Long, parentProgress: ActionProgress? = null, authorization: String? = null, isJson: Boolean = false, addPortToSha: Boolean = false): Pair<DownloadResult, ByteArray>
    val httpClient: OkHttpClient
    suspend fun post(url: String, requestBody: JsonObject, customHeaders: Map<String, String> = emptyMap(), isJson: Boolean = false): Pair<DownloadResult, ByteArray>
    suspend fun post(url: String, requestBody: Map<String, String>, customHeaders: Map<String, String> = emptyMap(), isJson: Boolean = false, silent: Boolean = false): Pair<DownloadResult, ByteArray>
}
