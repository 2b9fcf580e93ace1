/*
 * Sends a notification to a running IDE as a JSON POST to its local toolbox API and returns the
 * HTTP response, or null on failure. connect builds the URL as address.baseUrl + "/api/toolbox/" +
 * path and takes the token from the address. buildCall then makes a fresh OkHttp client for that
 * single call, and connect awaits it.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.jsonxPrettyPrinted
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.notification.toDebugMessage
import com.jetbrains.toolbox.network.await
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.tinylog.kotlin.Logger

internal class IdeConnector {

    suspend fun connect(
        local: LocalFeedItem,
        path: String,
        data: IntelliJApiNotification,
        address: IntelliJLocalAddressInfo
    ): Response? {
        val server = address.baseUrl
        val token = address.token
        val debugItemDescription = local.toDebugMessage()
        return try {
            Logger.info("Notifying IDE $debugItemDescription running at $server: $path, $data")
            val call = buildCall("$server/api/toolbox/$path", data, token)
            call.await()
        } catch (e: Exception) {
            Logger.info("IDE $debugItemDescription has not responded on $server. ${e.message}")
            null
        }
    }

    private fun buildCall(url: String, data: IntelliJApiNotification, token: String): Call {
        // The read timeout is twice the heartbeat period, so a 10-second heartbeat gives 20
        // seconds. Connect is capped at 1 second, a zero call timeout means OkHttp sets no overall
        // limit, and failed connections aren't retried.
        val httpClient = OkHttpClient.Builder()
            .readTimeout(data.heartbeatPeriod * 2)
            .connectTimeout(1.seconds)
            .callTimeout(Duration.ZERO)
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(false)
            .build()
        // The body is the pretty-printed JSON form of the notification.
        val requestBody = jsonxPrettyPrinted
            .encodeToString(IntelliJApiNotification.serializer(), data)
            .toRequestBody("application/json".toMediaType())
        // The token is sent with a "toolbox" scheme. Connection: close stops the connection from
        // being kept alive, and identity encoding asks for an uncompressed response.
        val request = Request.Builder()
            .post(requestBody)
            .header("Authorization", "toolbox $token")
            .header("Connection", "close")
            .header("User-Agent", Build.userAgent)
            .header("Accept-Encoding", "identity")
            .url(url)
            .build()
        // The call is returned without being run, and connect runs it through await.
        return httpClient.newCall(request)
    }
}
