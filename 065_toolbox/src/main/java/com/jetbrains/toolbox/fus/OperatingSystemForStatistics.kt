/*
 * Derives the OS name, flavor and version strings reported to usage statistics from the current
 * platform and its detailed OS info. The name is computed eagerly, while the flavor and version
 * are computed lazily on first read, each choosing its source by the concrete info type. The
 * exported regex accepts "Mac OS X", Windows edition strings, or "Linux/" plus one listed distro
 * id.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.LinuxInfo
import com.jetbrains.app.os.MacInfo
import com.jetbrains.app.os.Os
import com.jetbrains.app.os.WindowsInfo

private val linuxFlavors = listOf(
  "almalinux", "alpine", "amzn", "antergos", "arch", "archarm", "arcolinux", "centos",
  "clear-linux-os", "clearos", "cumulus-linux", "debian", "elementary", "endeavouros",
  "fedora", "gentoo", "ios_xr", "kali", "linuxmint", "mageia", "manjaro", "manjaro-arm",
  "nixos", "ol", "opensuse", "opensuse-leap", "pop", "rancheros", "raspbian",
  "rhel", "rocky", "scientific", "slackware", "sled", "sles", "sles_sap", "ubuntu",
  "virtuozzo", "XCP-ng", "xenenterprise", "unknown"
)

/**
 * Builds a non-capturing alternation, e.g. "Linux\/(?:almalinux|alpine|...|unknown)".
 */
private val linuxVersionRegex = """Linux\/(?:${linuxFlavors.joinToString("|")})"""

/**
 * Anchored at both ends, so only a whole string matches, e.g. "Windows 10 Pro" or "Mac OS X".
 */
val operatingSystemFlavourRegex = """^(Mac OS X|Windows(?:\s)?(?:\d{0,2})?\s?(?:Home|Enterprise|Education|Pro|Server)?\s?(?:\d{1,4})?\s?(?:\w{4})?(?:Standard|Datacenter)?\s?(?:\w{1,4})?|$linuxVersionRegex)$"""

val OSForStatistics = Os.current.let {
  when (it) {
    Os.Linux -> "Linux"
    Os.Mac -> "Mac OS X"
    Os.Windows -> "Windows"
  }
}

/**
 * Mac reports just the OS name; Windows reports its display version.
 */
val OSFlavorForStatistics: String by lazy {
  when (val currentOsInfo = AdvancedOsInfo.current) {
    is LinuxInfo -> {
      // Gives "Linux/" plus the distro id as listed (ignoring case), else lowercased, e.g. id "Ubuntu" gives "Linux/ubuntu".
      val distroInfo = currentOsInfo.distroInfo
      "$OSForStatistics/${distroInfo.id.let { id -> linuxFlavors.firstOrNull { it.equals(id, ignoreCase = true) } ?: id.lowercase() }}".trim()
    }
    is MacInfo ->  {
      OSForStatistics
    }
    is WindowsInfo -> {
      val windowsInfo = currentOsInfo
      windowsInfo.systemDisplayVersion
    }
  }
}

val OSVersionForStatistics: String by lazy {
  when (val currentOsInfo = AdvancedOsInfo.current) {
    is LinuxInfo -> {
      currentOsInfo.distroInfo.version.trim()
    }
    is MacInfo -> {
      Os.currentVersion
    }
    is WindowsInfo -> {
      // Falls back to the generic OS version when the Windows-specific one is null.
      currentOsInfo.systemVersion ?: Os.currentVersion
    }
  }

}
