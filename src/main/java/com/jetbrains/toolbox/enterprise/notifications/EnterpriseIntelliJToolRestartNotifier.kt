/*
 * Tells a running IntelliJ-based IDE that a restart is needed and turns its HTTP reply into an
 * IntelliJToolResponse. The IDE's local address and token come from its default vmoptions.
 * notifyOfRestartNecessity first posts a JSON payload to the tbe-restart-notification endpoint. It
 * falls back to restart-notification only when that call throws an IOException or gets a 404. Each
 * request uses a new OkHttp client on the shared dispatcher. A 200 reply with a body is read, with
 * leading spaces skipped, and decoded as IntelliJNotificationApiResponse.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotificationApiResponse
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.dispatcher
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import java.io.IOException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSource

import org.tinylog.kotlin.Logger

class EnterpriseIntelliJToolRestartNotifier(
    private val intellijAddressParser: IntelliJLocalAddressInfoProvider,
    private val notificationPayloadComposer: EnterpriseRestartNotificationPayloadComposer
) {
    /**
     * ignoreUnknownKeys lets the IDE reply carry fields the model lacks, and explicitNulls = false
     * leaves null properties out of the encoded request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
        explicitNulls = false
    }

    /**
     * Closed carries the pid from an accepted reply, Skipped covers a declined or invalid reply,
     * Killed covers a 200 reply that could not be read or decoded, and NotRunning covers no
     * address or no connection.
     */
    sealed interface IntelliJToolResponse {
        /**
         * Closed is a data class with a pid, so it needs a type check, while Skipped is a
         * singleton and can be compared directly.
         */
        val isClosed: Boolean get() = this is Closed
        val isSkipped: Boolean get() = this == Skipped

        data object NotRunning : IntelliJToolResponse

        data object Skipped : IntelliJToolResponse

        data object Killed : IntelliJToolResponse

        data class Closed(val pid: Long) : IntelliJToolResponse
    }

    suspend fun notifyOfRestartNecessity(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates
    ): IntelliJToolResponse {
        // If no address can be derived, no request is sent and the IDE counts as not running.
        val address = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: return IntelliJToolResponse.NotRunning
        val ideUrl = address.baseUrl
        // The old endpoint is tried only when the modern call returned null. A null here means
        // neither endpoint could be reached, because the old path returns null only on an
        // IOException.
        val response = sendModernNotification(toolInstance, address, updates) ?: sendOldNotification(toolInstance, address, updates)
        when {
            response == null -> return IntelliJToolResponse.NotRunning
            response.code == 200 && response.body != null -> {
                // Any status string other than "accepted" maps to Skipped.
                val ideResponse = handleResponse(response, toolInstance, ideUrl) ?: return IntelliJToolResponse.Killed
                return if (ideResponse.status == "accepted") IntelliJToolResponse.Closed(ideResponse.pid) else IntelliJToolResponse.Skipped
            }
            else -> {
                Logger.warn(
                    "IDE ${toolInstance.channel.installationDirectory} has returned an invalid response. " +
                        "Response code=${response.code}"
                )
                // The body is closed here because only the 200 path closes it, through use in
                // handleResponse.
                response.body?.close()
            }
        }
        return IntelliJToolResponse.Skipped
    }

    private suspend fun sendModernNotification(
        toolInstance: ToolInstance,
        address: IntelliJLocalAddressInfo,
        updates: EnterpriseToolUpdates
    ): Response? {
        val notification: EnterpriseRestartNotificationPayload = notificationPayloadComposer.composeNotificationPayload(updates)
        val body = json.encodeToString(notification)

        Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at `${address.baseUrl}` via `tbe-restart-notification`")

        // This call uses connect's default 20-second read timeout.
        val response = connect("tbe-restart-notification", body, address) ?: return null

        // A 404 means this IDE lacks the endpoint, so the body is released and null triggers the
        // fallback.
        if (response.code == 404) {
            Logger.info("${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} doesn't support `tbe-restart-notification` endpoint")
            response.body?.close()
            return null
        }
        return response
    }

    private suspend fun sendOldNotification(
        toolInstance: ToolInstance,
        address: IntelliJLocalAddressInfo,
        updates: EnterpriseToolUpdates
    ): Response? {
        val notification: IntelliJApiNotification = notificationPayloadComposer.composeOldNotificationPayload(toolInstance, updates)
        val body = json.encodeToString(notification)

        Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at `${address.baseUrl}` via `restart-notification`")

        // The read timeout is the payload's heartbeatPeriod instead of the 20-second default.
        return connect("restart-notification", body, address, notification.heartbeatPeriod)
    }

    private suspend fun handleResponse(
        response: Response,
        toolInstance: ToolInstance,
        ideUrl: String
    ): IntelliJNotificationApiResponse? {
        try {
            // A missing body gives null, which the caller maps to Killed.
            val source = response.body?.source() ?: return null
            return source.use {
                val response = readResponseString(it)
                if (response == null) return null
                val updateNotificationResponse = json.decodeFromString<IntelliJNotificationApiResponse>(response)
                Logger.debug("IDE ${toolInstance.channel.installationDirectory} server notification triggered from $ideUrl: $updateNotificationResponse")
                updateNotificationResponse
            }
        } catch (e: Exception) {
            // ensureActive rethrows when the coroutine was cancelled, so cancellation propagates.
            // Other failures, such as an EOF or a decode error, are logged and become null.
            currentCoroutineContext().ensureActive()
            Logger.info("IDE ${toolInstance.channel.installationDirectory} server connection to $ideUrl cancelled: $e")
            return null
        }
    }

    // Skips leading space bytes, then reads the rest of the stream as the response
    private suspend fun readResponseString(source: BufferedSource): String? {
        // Cancellation is checked before each byte. runInterruptible on Dispatchers.IO lets
        // cancellation interrupt the blocking readByte.
        while (true) {
            if (!currentCoroutineContext().isActive) return null
            val byte = runInterruptible(Dispatchers.IO) { source.readByte() }
            if (byte.toInt() != 32) {
                // Bytes are signed, so a first non-space byte at or above 0x80 is negative and
                // gives null. For example, "  {...}" skips two spaces and returns "{" plus the
                // rest.
                if (byte < 0) return null
                if (!currentCoroutineContext().isActive) return null
                return byte.toInt().toChar() + source.readUtf8()
            }
        }
    }

    private suspend fun connect(
        path: String,
        body: String,
        address: IntelliJLocalAddressInfo,
        timeout: Duration = 20.seconds
    ): Response? {
        // For example, a baseUrl plus "/api/toolbox/restart-notification".
        val url = "${address.baseUrl}/api/toolbox/$path"
        val requestBody = body.toRequestBody("application/json".toMediaType())
        return try {
            val call = buildCall(url, requestBody, address.token, timeout)
            call.await()
        } catch (e: IOException) {
            null
        }
    }

    private fun buildCall(
        url: String,
        requestBody: RequestBody,
        token: String,
        timeout: Duration
    ): Call {
        val client = buildNewClient(timeout)
        val builder = prepareNewRequest(url, token)
        builder.post(requestBody)
        val request = builder.build()
        return client.newCall(request)
    }

    /**
     * callTimeout ZERO puts no limit on the whole call, so only the read timeout bounds waits for
     * data. The 1-second connect timeout makes an IDE that is not listening fail fast.
     */
    private fun buildNewClient(timeout: Duration): OkHttpClient {
        return OkHttpClient.Builder()
            .readTimeout(timeout)
            .connectTimeout(1.seconds)
            .callTimeout(Duration.ZERO)
            .dispatcher(dispatcher)
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * The token goes in the Authorization header under the "toolbox" scheme. The identity encoding
     * keeps the body uncompressed for the byte-by-byte read, and Connection: close stops the
     * connection from being reused.
     */
    private fun prepareNewRequest(url: String, token: String): Request.Builder {
        return Request.Builder()
            .header("Authorization", "toolbox $token")
            .header("Connection", "close")
            .header("User-Agent", Build.userAgent)
            .header("Accept-Encoding", "identity")
            .url(url)
    }
}
