/*
 * Maps each supported OS and CPU architecture pair to a download of a slim JetBrains Runtime
 * archive, with a fixed hex string stored next to each URL. The table is built once per instance,
 * and urlString supplies the platform segment of each URL. getJbrDistribution is a plain map
 * lookup.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import java.net.URI

class JbrDistributionProvider {

    companion object

    /**
     * Matches the major version of the 25.0.2 builds listed in the table below.
     */
    val minimalMajor = 25

    /**
     * The six entries cover every Os and CpuArch combination that urlString handles. For example,
     * (Linux, X86_64) becomes "linux-x64", so its URL ends in
     * "jbrsdk-25.0.2-linux-x64-b373.8_23.tar.gz". Windows entries also use .tar.gz.
     */
    private val jbrToDownload: Map<Pair<Os, CpuArch>, DaemonDistributionInfo> = mapOf(
        (Os.Mac to CpuArch.ARM64) to DaemonDistributionInfo(URI("https://download.jetbrains.com/toolbox/agent/jre/jetbrains-toolbox-slim-jre-jbrsdk-25.0.2-${urlString(Os.Mac, CpuArch.ARM64)}-b373.8_23.tar.gz"), "0c4606ed3725688b9c101f3fa03a03a66a2a3f209d209801433d9a35cd6da362"),
        (Os.Mac to CpuArch.X86_64) to DaemonDistributionInfo(URI("https://download.jetbrains.com/toolbox/agent/jre/jetbrains-toolbox-slim-jre-jbrsdk-25.0.2-${urlString(Os.Mac, CpuArch.X86_64)}-b373.8_23.tar.gz"), "eb9c8d498c8d15d615e089e7e9d9e92c6ae16d55769e9b1d0d0bba99779a4e48"),
        (Os.Windows to CpuArch.ARM64) to DaemonDistributionInfo(URI("https://download.jetbrains.com/toolbox/agent/jre/jetbrains-toolbox-slim-jre-jbrsdk-25.0.2-${urlString(Os.Windows, CpuArch.ARM64)}-b373.8_23.tar.gz"), "543520e2bd793307ce5b6ca8294121d7b397de2bb75b4c3e006bfe135219d492"),
        (Os.Windows to CpuArch.X86_64) to DaemonDistributionInfo(URI("https://download.jetbrains.com/toolbox/agent/jre/jetbrains-toolbox-slim-jre-jbrsdk-25.0.2-${urlString(Os.Windows, CpuArch.X86_64)}-b373.8_23.tar.gz"), "d5afd137151b1570d8bd3333b1a7a94e28c3de08d6e0440666be47cb0f0c9834"),
        (Os.Linux to CpuArch.ARM64) to DaemonDistributionInfo(URI("https://download.jetbrains.com/toolbox/agent/jre/jetbrains-toolbox-slim-jre-jbrsdk-25.0.2-${urlString(Os.Linux, CpuArch.ARM64)}-b373.8_23.tar.gz"), "6e755bef99edd3995ca98430818c143cc2a6dcdd0ff084bb63d59b95c74daf73"),
        (Os.Linux to CpuArch.X86_64) to DaemonDistributionInfo(URI("https://download.jetbrains.com/toolbox/agent/jre/jetbrains-toolbox-slim-jre-jbrsdk-25.0.2-${urlString(Os.Linux, CpuArch.X86_64)}-b373.8_23.tar.gz"), "091c7dda5cc93763a97604b4ea67b3f90a9fa6ff46781450f206618f46071fa2")
    )

    /**
     * Both when expressions have no else branch, so each must name every case. For example,
     * Windows with ARM64 gives "win32-aarch64".
     */
    private fun urlString(os: Os, arch: CpuArch): String {
        val osString: String = when (os) {
            Os.Linux -> "linux"
            Os.Mac -> "mac"
            Os.Windows -> "win32"
        }
        val archString: String = when (arch) {
            CpuArch.X86_64 -> "x64"
            CpuArch.ARM64 -> "aarch64"
        }
        return "${osString}-${archString}"
    }

    /**
     * Returns null for any pair that is missing from the table.
     */
    fun getJbrDistribution(os: Os, arch: CpuArch): DaemonDistributionInfo? {
        return jbrToDownload[Pair(os, arch)]
    }

}
