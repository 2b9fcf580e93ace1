/*
 * Reports an exception to a remote tracker. `submit` builds a form of device, runtime and build
 * fields plus the error text, gzip-compresses it, posts it with a matching Content-Encoding header
 * and reads the reply as an incident number. The request is built and compressed in the caller's
 * context; only the network call and reply parsing run on the IO dispatcher. I/O errors, non-2xx
 * replies and non-numeric bodies each log a warning and yield null.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.app.observability.diogen.ExceptionData
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.buildDate
import com.jetbrains.toolbox.majorVersion
import com.jetbrains.toolbox.minorVersion
import com.jetbrains.toolbox.type
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody

import org.tinylog.kotlin.Logger

/**
 * `deviceId` is sent as the host.id field, and `submitUrl` replaces the default endpoint when
 * given.
 */
class ExceptionSubmitterImpl(
    private val deviceId: String,
    private val downloadManager: DownloadManager,
    private val euaConfig: EuaConfig,
    private val buildMetadata: BuildMetadata,
    private val submitUrl: String = "https://ea-report.example/trackerRpc/idea/createScr",
) : ExceptionSubmitter {
    /**
     * Returns null for a non-2xx status, a body that is not a number or a call that fails with an
     * I/O error.
     */
    override suspend fun submit(exception: ExceptionData): Long? {
        val session = downloadManager.createSession()
        val httpClient = session.httpClient
        val request = Request.Builder()
            .url(submitUrl)
            .header("User-Agent", Build.userAgent)
            .header("Content-Encoding", "gzip")
            .post(createBody(exception).gzip())
            .build()

        return withContext(Dispatchers.IO) {
            val response = try {
                httpClient.newCall(request).await()
            } catch (e: IOException) {
                // Only IOException is caught here; any other exception from the call reaches the
                // caller.
                Logger.warn(e, "Exception submission failed")
                return@withContext null
            }
            if (!response.isSuccessful) {
                // The body is never read on this path, so the response is closed explicitly to
                // release it.
                response.close()
                Logger.warn("Exception submission unsuccessful: ${response.code} ${response.message}")
                return@withContext null
            }

            // `use` closes the body after reading it, and trimming lets a reply such as "12345\n"
            // parse as 12345.
            val responseData = response.body?.use { it.string().trim() }
            val incidentId = responseData?.toLongOrNull()
            if (incidentId != null) {
                return@withContext incidentId
            }

            // This is reached for a missing body or for text that toLongOrNull rejects, such as
            // "error"; the raw text is logged.
            Logger.warn("Exception submission failed: $responseData")
            null
        }
    }

    /**
     * Fields come from system properties, OS info, build data and the exception, with a fixed
     * anonymous login and password.
     */
    private fun createBody(
        exception: ExceptionData
    ) = FormBody.Builder()
        .add("protocol.version", "1.1")
        .add("os.cpu.arch", System.getProperty("os.arch"))
        .add("os.name", Os.current.kernelName)
        .add("os.version", Os.currentVersion)
        .add("host.id", deviceId)
        .add("java.version", System.getProperty("java.runtime.version", System.getProperty("java.version")))
        .add("java.vm.vendor", System.getProperty("java.vm.vendor", "Unknown"))
        .add("app.name", "Toolbox App")
        .add("app.name.full", "Toolbox App")
        .add("app.name.version", Build.applicationFullNameVersion)
        .add("app.eap", euaConfig.isEap.toString())
        .add("app.internal", Build.isSNAPSHOT.toString())
        .add("app.build", "TB-${Build.buildNumber}")
        .add("app.version.major", Build.buildNumber.majorVersion)
        .add("app.version.minor", Build.buildNumber.minorVersion)
        .add("app.build.date", buildMetadata.buildDate.toEpochMilliseconds().toString())
        .add("app.build.date.release", "unknown")
        .add("app.product.code", "TB")
        .add("app.build.number", Build.buildNumber.toString())
        .add("app.source.revision", buildMetadata.commitHash)
        .add("update.channel.status", Build.type.toString())
        .add("user.login", "idea_anonymous")
        .add("user.password", "guest")
        .apply {
            // error.message is left out when the message is empty, while error.stacktrace is
            // always sent.
            if (exception.message.isNotEmpty()) {
                add("error.message", exception.message)
            }
        }
        .add("error.stacktrace", exception.stackTraceToString())
        .build()


    /**
     * Wrapping compresses the form at once into memory, so its length is known before the request
     * is sent.
     */
    fun RequestBody.gzip(): RequestBody = GzippedRequestBody(this)
}
