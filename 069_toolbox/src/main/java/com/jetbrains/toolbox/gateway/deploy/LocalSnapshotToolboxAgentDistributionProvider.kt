/*
 * Resolves agent and JRE distributions for remote deployment from a local checkout's build output.
 * Agent requests go through resolveLocallyBuiltClient, which picks a tarball path, stops if the
 * file is missing, and returns the file's SHA-256 hex digest with a file URI. JRE requests and the
 * minimal JRE major go to the injected JbrDistributionProvider. getAgentBuild reuses that digest
 * as the build identifier, so the identifier changes whenever the tarball's contents change.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.TestUtil
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.common.security.sha256
import kotlin.text.toHexString
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/**
 * An AgentDistributionProvider that points to the locally built Toolbox agent CLI distribution
 */
class LocalSnapshotToolboxAgentDistributionProvider(private val jbrDistributionProvider: JbrDistributionProvider, private val fileSystem: FileSystem) : AgentDistributionProvider {
  override suspend fun getAgentDistribution(os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo {
    return resolveLocallyBuiltClient(os, arch, jreIncluded)
  }

  private fun resolveLocallyBuiltClient(os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo {
    // With a bundled JRE, a tarball exists only for Linux x64; every other OS and arch gives null
    // and then fails the check below.
    val agentPath = if (jreIncluded) {
      when {
        os == OS.Linux && arch == Arch.X64 -> TestUtil.resolveFromCheckoutRootOrNull("cli/build/distributions/tbcli-linux-x64-legacy.tar.gz")
        else -> null
      }
    }
    else {
      // A path set in TestUtil.localAgentPath takes precedence over the default checkout location.
      TestUtil.localAgentPath ?: TestUtil.resolveFromCheckoutRootOrNull("cli/build/distributions/tbcli.tar.gz")
    }
    val path = agentPath?.toOkioPath(normalize = false)

    // check throws IllegalStateException when the path is null or the file does not exist.
    check(path != null && fileSystem.exists(path)) {
      "Locally built Toolbox-Agent must be present on '$path'\n" +
      "It's automatically built for tests by cli:distTar task, so this should not happen"
    }

    return DistributionInfo(
      sha256 = fileSystem.sha256(path).toHexString(),
      downloadUrl = path.toNioPath().toUri()
    ).also { info ->
      Logger.debug("Resolved agent distribution: $info")
    }
  }

  override suspend fun getJreDistribution(os: OS, arch: Arch): DistributionInfo {
    return jbrDistributionProvider.getJbrDistribution(os, arch)
  }

  override suspend fun getMinimalJreMajor(os: OS, arch: Arch): Int {
    return jbrDistributionProvider.getMinimalMajor()
  }

  override suspend fun getAgentBuild(os: OS, arch: Arch): String {
    // The JRE-less branch ignores os and arch, so every platform gets the same build string.
    return resolveLocallyBuiltClient(os, arch, false).let { info -> info.sha256 }
  }
}
