/*
 * Sends JSON POST requests to a local IntelliJ endpoint, built from the address's base URL and
 * token, through the HTTP client of the injected provider. connect builds the request with
 * prepareNewRequest and buildCall, waits for it with retries and turns an IOException into null.
 * readResponseString skips leading spaces and returns the rest of a body as text. It returns null
 * once the coroutine is no longer active.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.notifications.IntellijNotificationsHttpClientProvider
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource

class HttpUtilsConnector(
    private val intelliJResponseManager: IntellijNotificationsHttpClientProvider
) {

    /**
     * Unknown keys are ignored when decoding. Null properties are left out and default values are
     * written when encoding.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        explicitNulls = false
        encodeDefaults = true
    }


    internal suspend fun connect(
        path: String,
        body: String,
        address: IntelliJLocalAddressInfo
    ): Response? = try {
        // For path "x" the URL becomes "<baseUrl>/api/toolbox/x".
        buildCall(
            url = "${address.baseUrl}/api/toolbox/$path",
            body = body.toRequestBody("application/json".toMediaType()),
            token = address.token
        )
            .awaitWithRetries(retries = 3)
    } catch (e: IOException) {
        // Only an IOException is turned into null here, such as one from the final attempt.
        null
    }

    private fun buildCall(url: String, body: RequestBody, token: String): Call {
        val request = prepareNewRequest(url, token)
            .post(body)
            .build()

        // The call is not run here; awaitWithRetries clones it for each attempt.
        return intelliJResponseManager.httpClient.newCall(request)
    }

    /**
     * "Connection: close" asks the server not to keep the connection open, and "Accept-Encoding:
     * identity" asks for an uncompressed body.
     */
    private fun prepareNewRequest(url: String, token: String): Request.Builder = Request.Builder()
        .header("Authorization", "toolbox $token")
        .header("Connection", "close")
        .header("User-Agent", Build.userAgent)
        .header("Accept-Encoding", "identity")
        .url(url)



    internal suspend fun readResponseString(source: BufferedSource): String? {
        while (currentCoroutineContext().isActive) {
            // Reads one byte at a time on the IO dispatcher, inside runInterruptible so that
            // cancellation can interrupt a blocking read.
            val ch = runInterruptible(Dispatchers.IO) { source.readByte().toInt() }
            //skip initial space
            if (ch != 32) {
                if (ch < 0) {
                    return null
                } else {
                    if (currentCoroutineContext().isActive.not()) {
                        return null
                    }
                    // Puts the first non-space byte in front of the rest of the source, which is
                    // read to its end as UTF-8.
                    return ch.toChar() + source.readUtf8()
                }
            }
        }

        return null
    }
}
