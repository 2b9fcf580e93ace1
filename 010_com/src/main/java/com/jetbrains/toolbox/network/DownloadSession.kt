package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * DownloadSession represents a connection to download things.
 */
interface DownloadSession : Closeable, CoroutineContext.Element {
    /**
     * Because the session is a CoroutineContext.Element with this key, it can be added to a
     * coroutine context and read back inside it with coroutineContext[DownloadSession]. Code
     * running there can then reuse one client without passing it explicitly. Closeable means
     * whoever owns the session decides when its resources are released.
     */
    public companion object Key : CoroutineContext.Key<DownloadSession>

    /**
     * The underlying [OkHttpClient] used
     */
    val httpClient: OkHttpClient

    /**
     * Create a new [Request.Builder] that will take into account the existing network settings
     */
    @Throws(AuthorizerException::class)
    suspend fun createNewRequest(
        url: String,
        authorizer: Authorizer,
        contentType: String? = null,
        retry: Boolean = false
    ): Request.Builder

    /**
     * @param authorizer used to authorize the request
     * @param progress notify the caller of the download progress
     *
     * @return a [Pair] of the [DownloadResult] and [ByteArray] the bytes that were downloaded
     */
    suspend fun getAsync(
        url: String,
        timeout: Long,
        progress: ActionProgress? = null,
        authorizer: Authorizer,
        retry: Boolean = false
    ): Pair<DownloadResult, ByteArray>

    /**
     * @param authToken use this as a bearer token
     * @param progress notify the caller of the download progress
     *
     * @return a [Pair] of the [DownloadResult] and [ByteArray] the bytes that were downloaded
     */
    suspend fun getAsync(
        url: String,
        timeout: Long,
        progress: ActionProgress? = null,
        authToken: String? = null,
        retry: Boolean = false
    ): Pair<DownloadResult, ByteArray>

    /**
     * @param headers to add to the new request
     *
     * @return a [Pair] of the [DownloadResult] and [ByteArray] the bytes that were downloaded
     */
    suspend fun post(url: String, headers: Map<String, String>, body: String?): Pair<DownloadResult, ByteArray>

    /**
     * @param json object with all headers to send
     * @param body to send
     *
     * @return a [Pair] of the [DownloadResult] and [ByteArray] the bytes that were downloaded
     */
    suspend fun post(url: String, json: JsonObject, body: String?): Pair<DownloadResult, ByteArray>
}
