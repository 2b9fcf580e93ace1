/*
 * Resolves a downloadable toolbox agent archive for a build number by fetching the archive's
 * published SHA-256 checksum. If that checksum can't be fetched, it reports the build as
 * unavailable instead. get delegates to resolveDownloadableClient, which derives both URLs from
 * the build and runs doTry up to five times with doubling delays. It then returns either an
 * Available distribution carrying the checksum or an Unavailable one.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolboxAgentSource
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult

import java.net.URL

import kotlin.math.pow
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay

import org.tinylog.kotlin.Logger

open class DownloadableToolboxAgentDistributionProvider(
    private val downloadManager: DownloadManager,
    private val snackbarManager: SnackbarManager? = null,
    private val buildNumber: String = Build.buildNumber,
) : ToolboxAgentDistributionProvider {

  companion object {
    private const val AGENT_DOWNLOAD_ROOT = "https://download.vendor.example/toolbox/cli/"

    /**
     * Agent arguments attached to each Available distribution this provider returns.
     */
    val commonArgs = listOf(
      "--structured-logging", "agent"
    )
  }

  override suspend fun get(): ToolboxAgentDistribution {
    return resolveDownloadableClient(buildNumber)
  }

  /**
   * Resolves the downloadable toolbox-agent for [build], retrying the checksum download with exponential backoff.
   */
  private suspend fun resolveDownloadableClient(build: String): ToolboxAgentDistribution {
    // trimEnd drops the root's trailing slash so the join adds exactly one; for build 123 this
    // yields .../cli/tbcli-123.tar.gz, and the checksum lives at the same path plus .sha256.
    val source = "${AGENT_DOWNLOAD_ROOT.trimEnd('/')}/tbcli-$build.tar.gz"
    val sourceURL = URL(source)

    val shaSource = "$source.sha256"

    // Written by doTry and read by the retry loop; it stays null until a successful checksum
    // response arrives.
    var expectedSha256: String? = null

    // Each call opens a fresh download session and overwrites expectedSha256 with the trimmed
    // response body on success, or with null after logging why the request failed.
    suspend fun doTry() {
      Logger.debug("Downloading toolbox agent from URL $source")
      val session = downloadManager.createSession()
      val (response, content) = session.getAsync(shaSource, 1_000_000L)
      val contentString = String(content, Charsets.UTF_8)

      expectedSha256 = if (!response.isSuccessful) {
        val errorMessage = when (val result = response) {
          is DownloadResult.Failed -> "Request failed: ${result.error}"
          is DownloadResult.NotConnected -> "Request failed: ${result.error}"
          is DownloadResult.Cancelled -> "Request has been cancelled"
          else -> result.toString()
        }

        Logger.info("Couldn't retrieve Toolbox Agent version from $source: $errorMessage")
        null
      }
      else contentString.trim()
    }

    val attempts = 5
    val initialDelay: Duration = 1.toDuration(DurationUnit.SECONDS)
    // Stops at the first non-null checksum; if all five attempts fail, the loop has slept
    // 1+2+4+8+16 = 31 seconds in total before falling through.
    for (i in 0 until attempts) {
      try {
        doTry()
      }
      catch (e: Exception) {
        // failed attempts are retried after the delay below
      }

      if (expectedSha256 != null) break

      // Wait a bit before retrying
      delay(initialDelay * (2.0).pow(i).toDouble()) // 1 sec, 2 sec, 4 sec, 8 sec, 16 sec
    }

    // The optional snackbar is notified only on this path, before Unavailable is returned for the
    // same build.
    if (expectedSha256 == null) {
      val unavailable = ToolboxAgentDistribution.Unavailable(build)
      snackbarManager?.toolboxAgentBuildUnavailable(build)
      return unavailable
    }
    else {
      // The !! is needed because expectedSha256 is captured and assigned by a local function,
      // which rules out a smart cast even after the null check above.
      val available =
        ToolboxAgentDistribution.Available(ToolboxAgentSource.Downloadable(sourceURL), expectedSha256!!, build, commonArgs)

      Logger.debug("Resolved agent distribution: $available")
      return available
    }
  }
}
