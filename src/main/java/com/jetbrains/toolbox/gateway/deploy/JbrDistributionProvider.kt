package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo

/**
 * The slim JBR the agent runs on, per remote system: the daemon library's table
 * (app.daemon.agent.deploy.JbrDistributionProvider) read with the plugin API's OS and Arch.
 */
class JbrDistributionProvider {
  private val table = com.jetbrains.app.daemon.agent.deploy.JbrDistributionProvider()

  fun getJbrDistribution(os: OS, arch: Arch): DistributionInfo? = table.getJbrDistribution(
    when (os) {
      OS.Windows -> Os.Windows
      OS.Linux -> Os.Linux
      OS.MacOS -> Os.Mac
    },
    when (arch) {
      Arch.X64 -> CpuArch.X86_64
      Arch.ARM64 -> CpuArch.ARM64
    },
  )

  fun getMinimalMajor(): Int = table.minimalMajor
}
