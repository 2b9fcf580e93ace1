/*
 * Sends an exception report to a remote tracker. submit builds a form of OS, JVM and Toolbox build
 * fields plus the throwable's message and stack trace, wraps it with gzip, and posts it through
 * the HTTP client of a new DownloadManager session. It runs the call on the IO dispatcher and
 * returns only the HTTP status code.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.getVersionNumber
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody

class ExceptionSubmitter(
    private val downloadManager: DownloadManager,
    private val euaConfig: EuaConfig,
    private val submitUrl: String = "https://ea-report.example/trackerRpc/idea/createScr",
) {

    /**
     * A non-2xx status is returned as a number, not thrown; network failures from OkHttp's execute
     * still propagate to the caller.
     */
    suspend fun submit(exception: ExceptionData): Int {
        val httpClient = downloadManager.createSession().httpClient
        // app.version.minor takes the third build-number component or "0": components [2, 3, 45]
        // give "45", while [2, 3] give "0".
        val request = Request.Builder()
            .url(submitUrl)
            .header("User-Agent", Build.userAgent)
            .header("Content-Encoding", "gzip")
            .post(
                FormBody.Builder()
                    .add("protocol.version", "1.1")
                    .add("os.name", System.getProperty("os.name"))
                    .add("java.version", System.getProperty("java.version"))
                    .add("java.vm.vendor", System.getProperty("java.vm.vendor", "Unknown"))
                    .add("app.name", "Toolbox App")
                    .add("app.name.full", "Toolbox App")
                    .add("app.name.version", Build.getApplicationFullNameVersion())
                    .add("app.eap", euaConfig.isEap.toString())
                    .add("app.internal", Build.isSNAPSHOT.toString())
                    .add("app.build", "TB-${Build.buildNumber}")
                    .add("app.version.major", Build.getVersionNumber())
                    .add("app.version.minor", Build.buildNumber.components.getOrElse(2) { "0" })
                    .add("app.build.date", "unknown")
                    .add("app.build.date.release", "unknown")
                    .add("app.product.code", "TB")
                    .add("app.build.number", Build.buildNumber.toString())
                    .add("user.login", "idea_anonymous")
                    .add("user.password", "guest")
                    .add("error.message", exception.t.message ?: "")
                    .add("error.stacktrace", exception.t.stackTraceToString())
                    .build()
                    .gzip()
            )
            .build()
        // execute blocks the thread, hence Dispatchers.IO; use closes the response once the code
        // is read.
        return withContext(Dispatchers.IO) {
            httpClient.newCall(request).execute().use { response -> response.code }
        }
    }

    /**
     * The wrapper pairs with the Content-Encoding: gzip header set on the request.
     */
    fun RequestBody.gzip(): RequestBody {
        return GzippedRequestBody(this)
    }
}
