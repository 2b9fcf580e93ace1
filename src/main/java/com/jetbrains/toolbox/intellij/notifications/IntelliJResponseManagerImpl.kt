/*
 * Sends authenticated HTTP requests from Toolbox to a locally running IDE and decodes its JSON
 * replies. Both public methods first get the IDE's base URL and token from the injected provider
 * and give up with null if there is none. They then build a new single-use OkHttp client and
 * request, await the call, and hand the response to a shared handler. POST sends a JSON-encoded
 * notification and uses a read timeout of twice its heartbeat period, while GET uses a fixed
 * 15-second read timeout. A missing address, an I/O error, a non-200 status, an unreadable body or
 * a decode failure all end as null, but coroutine cancellation is still propagated.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.dispatcher
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.io.IOException
import kotlin.io.use
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import org.tinylog.kotlin.Logger

internal class IntelliJResponseManagerImpl(private val intellijAddressParser: IntelliJLocalAddressInfoProvider) :
    IntelliJResponseManager {

    /**
     * Used for both directions: decoding ignores fields this side does not know, and encoding
     * writes default values but leaves out properties that are null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
        explicitNulls = false
    }

    override suspend fun postNotificationToIntelliJServer(
        toolInstance: ToolInstance,
        path: String,
        data: IntelliJApiNotification
    ): IntelliJNotificationApiResponse? {
        // A null address means the IDE cannot be reached, so nothing is logged or sent.
        val address = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: return null
        val ideUrl = address.baseUrl
        Logger.info(
            "Notifying `${toolInstance.channel.installationDirectory}` running at ${address.baseUrl}: $path, $data"
        )
        // connect turns an IOException from the call into null.
        val response = connect(path, data, address) ?: return null
        return handleResponse(
            response = response,
            toolInstance = toolInstance,
            ideUrl = ideUrl
        )
    }

    override suspend fun getDataFromIntelliJServer(
        toolInstance: ToolInstance,
        path: String,
        ideConnection: IdeConnection?
    ): IntelliJNotificationApiResponse? {
        val address = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: return null
        val ideUrl = address.baseUrl
        Logger.debug(
            "Getting from `${toolInstance.channel.installationDirectory}` running at ${address.baseUrl}: $path"
        )
        val response = connectGet(path, address) ?: return null
        return handleResponse(
            response = response,
            toolInstance = toolInstance,
            ideUrl = ideUrl
        )
    }

    private suspend fun handleResponse(
        response: Response,
        toolInstance: ToolInstance,
        ideUrl: String
    ): IntelliJNotificationApiResponse? {
        try {
            // Only exactly 200 is accepted, and the response is closed here because its body is
            // never read.
            if (response.code != 200) {
                Logger.warn(
                    "IDE ${toolInstance.channel.installationDirectory} has returned an invalid response code on $ideUrl: ${response.code} ${response.message}"
                )
                response.close()
                return null
            }
            val body = response.body
            if (body == null) {
                Logger.warn("IDE ${toolInstance.channel.installationDirectory} has not returned a body in the response code on $ideUrl")
                return null
            }
            // use closes the source once reading ends, whether or not reading succeeds.
            val responseString = body.source().use { readResponseString(it)}
            if (responseString == null) {
                return null
            }

            // A malformed or mismatched JSON reply throws here, and the catch below turns that
            // into null.
            val updateNotificationResponse = json.decodeFromString(IntelliJNotificationApiResponse.serializer(), responseString)
            Logger.debug("IDE ${toolInstance.channel.installationDirectory} server notification triggered from $ideUrl: $updateNotificationResponse")
            return updateNotificationResponse
        } catch (e: Exception) {
            // If the coroutine was cancelled, ensureActive rethrows the cancellation so it is not
            // logged and swallowed as a null result.
            currentCoroutineContext().ensureActive()
            Logger.info("IDE ${toolInstance.channel.installationDirectory} server connection to $ideUrl cancelled: ${e.message}")
            return null
        }
    }

    /**
     * Skips leading spaces, then reads the rest of the response as UTF-8.
     */
    private suspend fun readResponseString(source: BufferedSource): String? {
        // Each blocking read runs in runInterruptible on Dispatchers.IO so cancellation can
        // interrupt it. If the body ends before a non-space byte, readByte throws, and
        // handleResponse returns null.
        if (!currentCoroutineContext().isActive) {
            return null
        }
        var char = runInterruptible(Dispatchers.IO) {
            source.readByte().toInt()
        }
        while (char == ' '.code) {
            if (!currentCoroutineContext().isActive) {
                return null
            }
            char = runInterruptible(Dispatchers.IO) {
                source.readByte().toInt()
            }
        }
        // readByte is signed, so any byte of 0x80 or above is negative here. For example, 0xEF
        // becomes -17, and the method returns null.
        if (char < 0) {
            return null
        }

        if (!currentCoroutineContext().isActive) {
            return null
        }
        // The first non-space byte is put back in front of the rest. For example, the body "
        // {\"a\":1}" becomes "{" plus "\"a\":1}".
        return char.toChar() + source.readUtf8()
    }

    private suspend fun connect(
        path: String,
        data: IntelliJApiNotification,
        address: IntelliJLocalAddressInfo
    ): Response? = try {
        // path is appended as given, with no encoding, under /api/toolbox/.
        val url = "${address.baseUrl}/api/toolbox/$path"
        val call = buildCall(url, data, address.token)
        call.await()
    } catch (e: IOException) {
        null
    }

    private suspend fun connectGet(
        path: String,
        address: IntelliJLocalAddressInfo
    ): Response? = try {
        val url = "${address.baseUrl}/api/toolbox/$path"
        val call = buildGetCall(url, 15.seconds, address.token)
        call.await()
    } catch (e: IOException) {
        null
    }

    private fun buildCall(url: String, data: IntelliJApiNotification, token: String): Call {
        // heartbeatPeriod is doubled, so a 30-second heartbeat gives a 60-second read timeout.
        val client = buildNewClient(timeout = data.heartbeatPeriod * 2)
        val request = prepareNewRequest(url, token)
            .post(
                json.encodeToString(IntelliJApiNotification.serializer(), data)
                    .toRequestBody("application/json".toMediaType())
            )
            .build()

        return client.newCall(request)
    }

    private fun buildGetCall(url: String, timeout: Duration, token: String): Call {
        val client = buildNewClient(timeout = timeout)
        val request = prepareNewRequest(url, token)
            .get()
            .build()
        return client.newCall(request)
    }

    /**
     * The token is sent under the "toolbox" scheme. Connection: close and identity encoding ask
     * for an uncompressed reply on a connection that is not kept open, so readResponseString sees
     * raw body bytes.
     */
    private fun prepareNewRequest(url: String, token: String): Request.Builder {
        return Request.Builder()
            .header("Authorization", "toolbox $token")
            .header("Connection", "close")
            .header("User-Agent", Build.userAgent)
            .header("Accept-Encoding", "identity")
            .url(url)
    }

    /**
     * Each request gets its own client. Connecting must finish within one second, and a zero call
     * timeout sets no overall limit, so only the read timeout bounds a stalled reply. Only
     * HTTP/1.1 is used, and a failed connection is not retried.
     */
    private fun buildNewClient(timeout: Duration) = OkHttpClient.Builder()
        .readTimeout(timeout)
        .connectTimeout(1.seconds)
        .callTimeout(Duration.ZERO)
        .dispatcher(dispatcher)
        .protocols(listOf(Protocol.HTTP_1_1))
        .retryOnConnectionFailure(false)
        .build()
}
