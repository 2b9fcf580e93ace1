package com.jetbrains.toolbox.fus

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.LinuxInfo
import com.jetbrains.app.os.MacInfo
import com.jetbrains.app.os.Os
import com.jetbrains.app.os.WindowsInfo

/**
 * List of the known Linux flavours and unknown
 */
private val linuxFlavors = listOf(
  "almalinux",
  "alpine",
  "amzn",
  "antergos",
  "arch",
  "archarm",
  "arcolinux",
  "centos",
  "clear-linux-os",
  "clearos",
  "cumulus-linux",
  "debian",
  "elementary",
  "endeavouros",
  "fedora",
  "gentoo",
  "ios_xr",
  "kali",
  "linuxmint",
  "mageia",
  "manjaro",
  "manjaro-arm",
  "nixos",
  "ol",
  "opensuse",
  "opensuse-leap",
  "pop",
  "rancheros",
  "raspbian",
  "rhel",
  "rocky",
  "scientific",
  "slackware",
  "sled",
  "sles",
  "sles_sap",
  "ubuntu",
  "virtuozzo",
  "XCP-ng",
  "xenenterprise",
  /**
   * Fallback for distributions that are not listed above.
   */
  "unknown",
)
/**
 * Flavours are joined into the pattern without escaping, so "Linux/ubuntu" matches. An entry
 * holding a regex metacharacter would change the pattern.
 */
private val linuxVersionRegex = "Linux\\/(?:${linuxFlavors.joinToString("|")})"

/**
 * The pattern is anchored at both ends, so a value passes only if one alternative matches all of
 * it. "Mac OS X" and "Windows 10 Pro" both match.
 */
val operatingSystemFlavourRegex = "^(Mac OS X|Windows(?:\\s)?(?:\\d{0,2})?\\s?(?:Home|Enterprise|Education|Pro|Server)?\\s?(?:\\d{1,4})?\\s?(?:\\w{4})?(?:Standard|Datacenter)?\\s?(?:\\w{1,4})?|$linuxVersionRegex)$"

/**
 * As an expression, this when must cover every Os value. The "Linux" and "Mac OS X" texts are the
 * prefixes the flavour pattern expects.
 */
val OSForStatistics = when (Os.current) {
  Os.Linux -> "Linux"
  Os.Mac -> "Mac OS X"
  Os.Windows -> "Windows"
}

/**
 * OS flavor as reported to statistics, computed once on first access.
 */
val OSFlavorForStatistics by lazy {
  // The Linux id is matched to the flavour entries ignoring case, else lowercased, giving values such
  // as "Linux/ubuntu".
  when (val currentOsInfo = AdvancedOsInfo.current) {
    is LinuxInfo -> "${OSForStatistics}/${currentOsInfo.distroInfo.id.let { id -> linuxFlavors.firstOrNull { it.equals(id, ignoreCase = true) } ?: id.lowercase() }}".trim()
    is MacInfo -> OSForStatistics
    is WindowsInfo -> currentOsInfo.systemDisplayVersion
  }
}

/**
 * OS version as reported to statistics, computed once on first access.
 */
val OSVersionForStatistics by lazy {
  // On Windows a null systemVersion falls back to Os.currentVersion.
  when (val currentOsInfo = AdvancedOsInfo.current) {
    is LinuxInfo -> currentOsInfo.distroInfo.version.trim()
    is MacInfo -> Os.currentVersion
    is WindowsInfo -> currentOsInfo.systemVersion ?: Os.currentVersion
  }
}
