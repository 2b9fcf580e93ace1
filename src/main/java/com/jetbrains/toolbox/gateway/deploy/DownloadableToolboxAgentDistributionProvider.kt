/*
 * Finds a downloadable Toolbox agent archive for a given OS and architecture by building its URL
 * from the configured build number and fetching the matching checksum file. JRE questions are
 * passed on to the JBR provider. getAgentDistribution calls resolveDownloadableClient, which
 * returns null in offline mode, retries the checksum request with exponential backoff, and pairs
 * the archive URL with the trimmed checksum text. A 404 stops the retries early. Both a 404 and a
 * run of failed attempts yield null and notify the snackbar manager when one is given.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import java.net.URI
import kotlin.math.pow
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

/**
 * When snackbarManager is null, an unavailable build is only logged and no notification is shown.
 */
class DownloadableToolboxAgentDistributionProvider(private val downloadManager: DownloadManager,
                                                   private val snackbarManager: SnackbarManager? = null,
                                                   private val buildNumber: BuildNumber = Build.buildNumber,
                                                   private val jbrDistributionProvider: JbrDistributionProvider,
                                                   private val isOfflineMode: Boolean = false)
  : AgentDistributionProvider {
  private fun osNameForCli(os: OS) = when (os) {
    OS.Windows -> "win32"
    OS.Linux -> "linux"
    OS.MacOS -> "mac"
  }

  private fun archNameForCli(arch: Arch) = when (arch) {
    Arch.X64 -> "x64"
    Arch.ARM64 -> "aarch64"
  }

  private suspend fun resolveDownloadableClient(build: BuildNumber, os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo? {
    if (isOfflineMode) return null

    // For Linux on ARM64 the platform is "linux-aarch64", so with jreIncluded false the archive is
    // tbcli-linux-aarch64-<build>-nojre.tar.gz. Any trailing slash on the root is trimmed first.
    val platform = "${osNameForCli(os)}-${archNameForCli(arch)}"
    val suffix = if (jreIncluded) "" else "-nojre"
    val url = URI("${AGENT_DOWNLOAD_ROOT.trimEnd('/')}/tbcli-$platform-${build.value}$suffix.tar.gz")
    // The checksum lives beside the archive, at the archive URL followed by ".sha256".
    val shaUrl = "${url}.sha256"
    val retries = 3
    val backoffMillis = 500.milliseconds
    var shaContent: String? = null
    // Three attempts in all; an exception from the session or request is logged and counts as a
    // failed attempt, while cancellation is propagated.
    for (i in 0..<retries) {
      try {
        Logger.debug("Resolving Toolbox Agent information from URL $url")
        val downloadSession = downloadManager.createSession()
        val (response, payload) = downloadSession.getAsync(shaUrl, 1_000_000L)
        val text = String(payload)
        shaContent = when {
          !response.isSuccessful() -> {
            // Only a Failed result with code 404 ends the retries. Every other unsuccessful result
            // maps to null, so the loop tries again.
            if (response is DownloadResult.Failed && response.code == 404) {
              // 404 is unrecoverable and is marked with a special content sentinel
              Logger.info("Toolbox Agent version $build was not found (404) on $url, will not try again")
              AGENT_NOT_FOUND_CONTENT
            }
            else {
              val msg = when (response) {
                is DownloadResult.Failed -> "Request failed: ${response.error}"
                is DownloadResult.NotConnected -> "Request failed: ${response.error}"
                is DownloadResult.Cancelled -> "Request has been cancelled"
                else -> response.toString()
              }
              Logger.warn("Failed to retrieve Toolbox Agent version from $url: $msg")
              null
            }
          }
          else -> text.trim()
        }
        // Both a real checksum and the 404 sentinel are non-null, so either one skips the backoff
        // delay.
        if (shaContent != null) break
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        Logger.warn(e) { "Failed to retrieve Toolbox Agent version from $url" }
      }
      // The wait doubles on each pass: 500 ms after the first attempt, 1000 ms after the second,
      // and 2000 ms after the third. The last wait still runs before giving up.
      delay(backoffMillis * 2.0.pow(i))
    }

    // a missing checksum or a 404 means the build is unavailable
    val distributionInfo = if (shaContent == null) null else DistributionInfo(url, shaContent)
    // The sentinel is non-null, so distributionInfo was built from it and must be rejected here as
    // well.
    if (distributionInfo == null || shaContent == AGENT_NOT_FOUND_CONTENT) {
      snackbarManager?.toolboxAgentBuildUnavailable(build.value)
      return null
    }
    Logger.debug("Resolved agent distribution: $distributionInfo")
    return distributionInfo
  }

  override suspend fun getAgentDistribution(os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo? {
    return resolveDownloadableClient(buildNumber, os, arch, jreIncluded)
  }

  override suspend fun getJreDistribution(os: OS, arch: Arch): DistributionInfo? {
    return jbrDistributionProvider.getJbrDistribution(os, arch)
  }

  /**
   * os and arch are ignored, and the minimal major version comes from the JBR provider alone.
   */
  override suspend fun getMinimalJreMajor(os: OS, arch: Arch): Int? {
    return jbrDistributionProvider.getMinimalMajor()
  }

  /**
   * The same configured build is reported for every os and arch.
   */
  override suspend fun getAgentBuild(os: OS, arch: Arch): String? {
    return buildNumber.value
  }

  companion object {
    private const val AGENT_DOWNLOAD_ROOT = "https://download.vendor.example/toolbox/agent/"
    private const val AGENT_NOT_FOUND_CONTENT = "AGENT_NOT_FOUND"
    val commonArgs = listOf("--structured-logging", "agent")
  }
}
