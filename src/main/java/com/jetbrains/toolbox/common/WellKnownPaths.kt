package com.jetbrains.toolbox.common

import okio.Path

/**
 * The directories the application works with: the user's home and the platform's data, cache,
 * config and log roots, where the application keeps its own data and cache, where it runs from,
 * and where tools are installed (one user root, one system root, plus extra system roots).
 */
interface WellKnownPaths {
  val home: Path
  val localAppData: Path
  val toolboxDataLocation: Path
  val toolboxCacheLocation: Path
  val applicationDir: Path

  val userInstallPath: Path
  val systemInstallPath: Path
  val additionalSystemInstallPaths: List<Path>

  val configHome: Path
  val cacheHome: Path
  val dataHome: Path
  val logsHome: Path
}
