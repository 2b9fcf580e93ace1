/*
 * Sends an exception report to a remote server and returns the numeric id the server assigns.
 * submit builds a POST request whose form body comes from createBody, which combines build
 * details, system properties and the exception, and then wraps that body with gzip. The call runs
 * on the IO dispatcher and reads the response text as an integer. Network IOExceptions,
 * non-success status codes and non-numeric replies are logged and give null.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.versionNumber

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody

import org.tinylog.kotlin.Logger

/**
 * Implementation of [ExceptionSubmitter] that posts the exception data as a gzipped form body
 * to the exception reporting server.
 */
class ExceptionSubmitterImpl(
  private val downloadManager: DownloadManager,
  private val euaConfig: EuaConfig,
  private val submitUrl: String = "https://ea-report.jetbrains.com/trackerRpc/idea/createScr",
) : ExceptionSubmitter {
  override suspend fun submit(exception: ExceptionData): Int? {
    val httpClient = downloadManager.createSession().httpClient

    // The Content-Encoding header declares the gzip wrapping applied to the body, so the two must
    // stay paired.
    val request =
      Request.Builder()
        .url(submitUrl)
        .header("User-Agent", Build.userAgent)
        .header("Content-Encoding", "gzip")
        .post(createBody(exception).gzip())
        .build()

    // The call and the body read run on the IO dispatcher. return@withContext leaves only this
    // block, and its value becomes the result of submit.
    return withContext(Dispatchers.IO) {
      val response =
        try {
          httpClient.newCall(request).await()
        } catch (e: IOException) {
          Logger.error(e, "Exception submission failed")
          return@withContext null
        }
      if (!response.isSuccessful) {
        // The body of a failed response is never read, so the response is closed here. The code
        // and message are still read after closing.
        response.close()
        Logger.error("Exception submission unsuccessful: ${response.code} ${response.message}")
      } else {
        val responseBody = response.body?.use { it.string() }
        // A body such as 4217 parses to 4217. Blank text, non-digit text or a missing body give
        // null and fall through to the error log.
        val jiraIssueId = responseBody?.toIntOrNull()
        if (jiraIssueId != null) {
          return@withContext jiraIssueId
        }
        Logger.error("Exception submission failed: $responseBody")
      }
      return@withContext null
    }
  }

  /**
   * The minor version is the third build-number component, so components 2, 1, 7 give 7. It falls
   * back to 0 when there are fewer than three components.
   */
  private fun createBody(exception: ExceptionData): RequestBody =
    FormBody.Builder()
      .add("protocol.version", "1.1")
      .add("os.name", System.getProperty("os.name"))
      .add("java.version", System.getProperty("java.version"))
      .add("java.vm.vendor", System.getProperty("java.vm.vendor", "Unknown"))
      .add("app.name", "Toolbox App")
      .add("app.name.full", "Toolbox App")
      .add("app.name.version", Build.applicationFullNameVersion)
      .add("app.eap", euaConfig.isEap.toString())
      .add("app.internal", Build.isSNAPSHOT.toString())
      .add("app.build", "TB-${Build.buildNumber}")
      .add("app.version.major", Build.versionNumber)
      .add("app.version.minor", Build.buildNumber.components.getOrElse(2) { "0" })
      .add("app.build.date", Build.buildDate.toEpochMilliseconds().toString())
      .add("app.build.date.release", "unknown")
      .add("app.product.code", "TB")
      .add("app.build.number", Build.buildNumber.toString())
      .add("app.vcs.commit", Build.commitHash)
      .add("user.login", "idea_anonymous")
      .add("user.password", "guest")
      .apply {
        // The message field is only sent when it is not empty.
        if (exception.message.isNotEmpty()) {
          add("error.message", exception.message)
        }
      }
      .add("error.stacktrace", exception.stackTraceToString())
      .build()

  /**
   * Wraps this body in GzippedRequestBody, which submit pairs with the gzip Content-Encoding
   * header.
   */
  fun RequestBody.gzip(): RequestBody = GzippedRequestBody(this)
}
