/*
 * Gathers a dev environment's logs, tries to upload them, and then opens a browser on a prefilled
 * new-issue form whose description links to those logs. reportProblem runs the logs collector,
 * reads the current account, asks SpaceportActions for an upload endpoint, and sends the log file
 * with an HTTP PUT. It then hands any report id to launchBrowser, which builds the issue text and
 * calls youtrackUrl to encode it. Apart from cancellation, every failure is only logged, so the
 * browser step is still reached. The account StateFlow is read separately in both stages, so the
 * two reads can see different values.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CancellationException

/**
 * Handles reporting problems for Code Canvas dev environments
 */
class CodeCanvasReporter(
    private val account: StateFlow<SpaceportAccount?>,
    private val logsCollector: LogCollector,
    private val actions: SpaceportActions,
    private val desktopManager: LocalDesktopManager,
    private val logger: Logger
) {

    /**
     * Uses the zone named by the user.timezone system property and a 24-hour day.month.year
     * hour:minute:second pattern; a new formatter is created on each call.
     */
    private fun getTimestamp(): String {
        val timezone = System.getProperty("user.timezone")

        val df = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
        df.setTimeZone(TimeZone.getTimeZone(timezone))

        val date = Date()
        return df.format(date)
    }

    suspend fun reportProblem(devEnvId: String) {
        // runCatching also catches CancellationException, so onFailure rethrows it to keep
        // coroutine cancellation working.
        val logsPath = runCatching {
            logsCollector.collect(devEnvId)
        }.onFailure { ex ->
            // cancellation is not a collector failure
            if (ex is CancellationException) throw ex
            logger.warn(ex) { "Toolbox logs won't be uploaded ($devEnvId): logs collector failed" }
        }.getOrNull()

        val acc = account.value
        if (acc == null) {
            logger.warn("Toolbox logs won't be uploaded ($devEnvId): SpaceportAccount is null")
        }

        // With no logs or no account the upload is skipped; launchBrowser then opens nothing if
        // the account is still null.
        if (logsPath == null || acc == null) {
            return launchBrowser(devEnvId, reportId = null)
        }

        // A failed endpoint lookup leaves initReport null, so nothing is uploaded and the browser
        // opens without a report id.
        val initReport: ReportInit? = actions.getTroubleshootingEndpoint(acc, devEnvId)
            .onFailure { ex ->
                logger.warn(ex) { "Toolbox logs won't be uploaded ($devEnvId): failed to get troubleshooting endpoint" }
            }
            .getOrNull()

        try {
            if (initReport != null) {
                val okHttpClient = OkHttpClient.Builder().build()
                val logsBinary = logsPath.toFile().asRequestBody("application/octet-stream".toMediaType())

                val requestBuilder = Request.Builder()
                    .url(initReport.uploadUrl)
                    .put(logsBinary)

                // Headers supplied by the endpoint are copied as they are; addHeader keeps
                // duplicates instead of replacing them.
                initReport.headers.forEach { (name, value) ->
                    requestBuilder.addHeader(name, value)
                }

                val request = requestBuilder.build()
                // execute() blocks the thread, so the call runs on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    // use closes the response body; a non-2xx status is only logged.
                    okHttpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            logger.warn("Toolbox logs upload failed ($devEnvId): ${response.code}")
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // The broad catch would otherwise swallow cancellation from withContext.
            if (ex is CancellationException) throw ex
            logger.warn(ex) { "Error uploading Toolbox logs ($devEnvId)" }
        }

        // The report id is passed even when the upload failed, so the form can link logs that were
        // never stored.
        launchBrowser(devEnvId, reportId = initReport?.reportId)
    }

    private fun launchBrowser(devEnvId: String, reportId: String?) {
        // The account is read again here; if it is null now, no URL is opened at all.
        val url = account.value?.instanceUrl ?: return
        val timestamp = getTimestamp()
        // Without a report id, the client line shows "not available" and the host line falls back
        // to ideLogsUrl.
        val clientTroubleshootingLogsUrl = reportId?.let { CodeCanvasUrls.clientTroubleshootLogs(url, reportId, devEnvId) }
        val hostTroubleshootingLogsUrl = reportId?.let { CodeCanvasUrls.hostTroubleshootLogs(url, reportId, devEnvId) }
        val ideLogsUrl = CodeCanvasUrls.ideLogs(url, devEnvId)
        val containerLogsUrl = CodeCanvasUrls.containerLogs(url, devEnvId)

        val newDevEnvironmentTerminalUrl = CodeCanvasUrls.devEnvironment(url, devEnvId)

        // trimIndent strips the shared leading indentation, so each line starts at column zero.
        val description = """
      Date and time: $timestamp
      CodeCanvas stack url: $url
      Dev environment: $newDevEnvironmentTerminalUrl
      Toolbox build: ${Build.applicationFullNameVersion}, ${OS.nameAndVersion}, ${OS.cpuArch}
      Client and Toolbox logs: ${clientTroubleshootingLogsUrl ?: "not available"}
      Dev environment host logs: ${hostTroubleshootingLogsUrl ?: ideLogsUrl}
      Container logs: $containerLogsUrl
    """.trimIndent()
        val summary = "Report for dev environment $devEnvId from Toolbox"

        desktopManager.openUrl(youtrackUrl(summary, description))
    }

    /**
     * Each query value is URL-encoded before it is appended, so the string is valid for URI
     * parsing; spaces become "+" and newlines become "%0A".
     */
    private fun youtrackUrl(summary: String, description: String): URL {
        val baseUrl = "https://youtrack.jetbrains.com/newIssue"
        val projectParamValue = URLEncoder.encode("RDO", StandardCharsets.UTF_8)
        val descriptionParamValue = URLEncoder.encode(description, StandardCharsets.UTF_8)
        val summaryParamValue = URLEncoder.encode(summary, StandardCharsets.UTF_8)
        // URLEncoder turns the space into "+", so the server receives the command "Type Report".
        val typeParamValue = URLEncoder.encode("Type Report", StandardCharsets.UTF_8)
        val urlString = buildString {
            append(baseUrl)
            append("?project=").append(projectParamValue)
            append("&description=").append(descriptionParamValue)
            append("&summary=").append(summaryParamValue)
            append("&c=").append(typeParamValue)
        }
        return URI(urlString).toURL()
    }
}
