/*
 * Converts gateway environment ids to and from their UI form and maps platform OS and CPU
 * architecture values to system-info equivalents; each function is a standalone conversion with no
 * shared state.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.UIDevEnvironmentId
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.os.systemInfo.CpuArch
import com.jetbrains.toolbox.platform.os.systemInfo.Os

fun DevEnvironmentId.toUIDevEnvironmentId(): UIDevEnvironmentId {
  return UIDevEnvironmentId(providerId.value, environmentId)
}

/**
 * Wraps the UI id's provider string back in DevEnvironmentProviderId, reversing
 * toUIDevEnvironmentId.
 */
fun UIDevEnvironmentId.toDevEnvironmentId() = DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId)

fun mapOs(os: OS): Os {
  // No else branch, so a new OS value fails to compile until mapped here.
  return when (os) {
    OS.Windows -> Os.Windows
    OS.Linux -> Os.Linux
    OS.MacOS -> Os.Mac
  }
}

fun mapArch(arch: Arch): CpuArch {
  return when (arch) {
    Arch.X64 -> CpuArch.X86_64
    Arch.ARM64 -> CpuArch.ARM64
  }
}
