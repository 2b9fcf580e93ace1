/*
 * Supplies a toolbox agent distribution from a locally built archive rather than a download, and
 * fails fast when that archive is absent. get resolves the path, hashes the file and returns an
 * Available distribution whose checksum is computed from that same file.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.TestUtil
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolboxAgentSource

import okio.FileSystem
import okio.Path.Companion.toOkioPath

import org.tinylog.kotlin.Logger

class LocalSnapshotToolboxAgentDistributionProvider(
  private val fileSystem: FileSystem,
) : ToolboxAgentDistributionProvider {

  companion object {
    private val commonArgs = listOf(
      "--structured-logging", "agent"
    )
  }

  override suspend fun get(): ToolboxAgentDistribution {
    return resolveLocallyBuiltClient()
  }

  /**
   * An explicit agent path from TestUtil wins; the checkout's build output is consulted only when
   * that path is null.
   */
  private fun resolveLocallyBuiltClient(): ToolboxAgentDistribution {
    // Falls back to the agent built in the checkout (cli/build/distributions/tbcli.tar.gz)
    val source = TestUtil.getLocalAgentPath()
      ?: TestUtil.resolveFromCheckoutRootOrNull("cli/build/distributions/tbcli.tar.gz")
    val localSource = source?.toOkioPath()
    // error throws IllegalStateException, so a null path or a missing file never reaches the
    // hashing step.
    if (localSource == null || !fileSystem.exists(localSource)) {
      error(
        "Locally built Toolbox-Agent must be present on '$localSource'\n" +
        "It's automatically built for tests by cli:fatJar task, so this should not happen"
      )
    }

    // Hashing the file itself means the expected checksum matches this archive by construction.
    val sha256 = fileSystem.sha256(localSource).toHex()

    // With no build number available locally, the hex digest also serves as buildNumber, so
    // archives with different contents get distinct values.
    val available = ToolboxAgentDistribution.Available(
      source = ToolboxAgentSource.LocalSnapshot(localSource),
      expectedSha256 = sha256,
      buildNumber = sha256,
      commonToolboxAgentArgs = commonArgs
    )

    Logger.debug("Resolved agent distribution: $available")

    return available
  }
}
