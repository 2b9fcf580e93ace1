package com.jetbrains.toolbox.intellij.vmoptions

private const val MIN_DEFAULT_XMX_MB = 750L
private const val MAX_DEFAULT_XMX_MB = 2048L

/**
 * The -Xmx size given to an IntelliJ-based IDE on a machine with [totalMemory] bytes of RAM: a
 * quarter of it, at least 750m and at most 2048m; 2048m when the size of the RAM is not known.
 */
fun computeDefaultXmxForIntelliJ(totalMemory: Long?): String {
  val totalMb = totalMemory?.takeIf { it > 0 }?.let { it / (1024 * 1024) } ?: return "${MAX_DEFAULT_XMX_MB}m"
  return "${(totalMb / 4).coerceIn(MIN_DEFAULT_XMX_MB, MAX_DEFAULT_XMX_MB)}m"
}
