package com.jetbrains.toolbox

import java.lang.management.ManagementFactory

/**
 * Facts about the machine the program runs on.
 */
interface SystemInfoProvider {
  /** The size of the machine's physical memory in bytes, or null when it cannot be read. */
  val totalMemory: Long?
}

class SystemInfoProviderImpl : SystemInfoProvider {
  override val totalMemory: Long?
    get() = (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)
      ?.totalMemorySize
      ?.takeIf { it > 0 }
}
