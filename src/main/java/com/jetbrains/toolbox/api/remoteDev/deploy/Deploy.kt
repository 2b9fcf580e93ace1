package com.jetbrains.toolbox.api.remoteDev.deploy

import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import java.net.URI
import java.nio.file.Path

/**
 * The system the Toolbox agent is deployed for; AUTO asks the host to detect it.
 */
enum class DeploymentTarget {
  AUTO,
  WINDOWS,
  MACOS,
  LINUX,
}

/**
 * How the agent is deployed to an environment; a null value leaves the choice to the host.
 */
data class DeploymentSettings(
  val deploymentTarget: DeploymentTarget? = null,
  val useInteractiveSsh: Boolean? = null,
  val tbcliLocationOverride: String? = null,
)

/**
 * A download and the SHA-256 of its contents, in hex.
 */
data class DistributionInfo(val downloadUrl: URI, val sha256: String)

/**
 * Where the agent and the Java runtime it needs are downloaded from, for each system.
 */
interface AgentDistributionProvider {
  suspend fun getAgentDistribution(os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo?

  suspend fun getJreDistribution(os: OS, arch: Arch): DistributionInfo?

  /**
   * The oldest Java major version the agent runs on.
   */
  suspend fun getMinimalJreMajor(os: OS, arch: Arch): Int?

  /**
   * The build number of the agent.
   */
  suspend fun getAgentBuild(os: OS, arch: Arch): String?
}

/**
 * What a diagnostic bundle is collected for: one environment, or the whole provider when
 * [environmentId] is null.
 */
data class DiagnosticCollectionContext(val environmentId: String?)

/**
 * Adds a plugin's own files to a diagnostic bundle.
 */
interface DiagnosticInfoCollector {
  /**
   * Writes the files into [logsRootFolder].
   */
  suspend fun collectAdditionalDiagnostics(logsRootFolder: Path, context: DiagnosticCollectionContext)

  /**
   * The same, for the whole provider.
   */
  suspend fun collectAdditionalDiagnostics(logsRootFolder: Path) {
    collectAdditionalDiagnostics(logsRootFolder, DiagnosticCollectionContext(null))
  }
}
