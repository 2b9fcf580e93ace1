package com.jetbrains.toolbox.gateway

import java.net.URL
import okio.Path

/** Gives the Toolbox agent build to deploy on remote hosts. */
interface ToolboxAgentDistributionProvider {
  suspend fun get(): ToolboxAgentDistribution
}

/** The Toolbox agent build to deploy: [Available] with its archive, or [Unavailable] when [build] could not be resolved. */
sealed interface ToolboxAgentDistribution {
  val build: String

  /** The agent archive at [source], its checksum and the arguments every agent command line starts with. */
  data class Available(
    val source: ToolboxAgentSource,
    val expectedSha256: String,
    val buildNumber: String,
    val commonToolboxAgentArgs: List<String>,
  ) : ToolboxAgentDistribution {
    val sha256: String
      get() = expectedSha256
    override val build: String
      get() = buildNumber
  }

  data class Unavailable(override val build: String) : ToolboxAgentDistribution
}

/** Where the agent archive comes from: downloaded from [Downloadable.url] or read from a local file. */
sealed interface ToolboxAgentSource {
  data class Downloadable(val url: URL) : ToolboxAgentSource
  data class LocalSnapshot(val path: Path) : ToolboxAgentSource
}
