package com.jetbrains.toolbox.common.platform

/**
 * The least a machine must offer to run tools on it; an environment below any of these gets a
 * low-resource warning.
 */
enum class SystemRequirements(val cpuCores: Int, val totalMemoryBytes: Long, val freeDiskSpaceBytes: Long) {
  /** A remote development host. */
  Remote(cpuCores = 4, totalMemoryBytes = 8L * 1024 * 1024 * 1024, freeDiskSpaceBytes = 5L * 1024 * 1024 * 1024),
}
