package com.jetbrains.toolbox.tools.provider

import okio.Path

/**
 * The places where installed tools are looked for: the install locations and the directories of
 * known channels, each with how many directory levels below it are scanned.
 */
interface LocalToolPathManager {
  val pathsToScan: List<PathToScan>

  /** Scans [path] too, [levels] directory levels deep (a deeper setting already given wins). */
  fun addPathToScan(path: Path, levels: Int)

  fun removePathToScan(path: Path)
}

/**
 * A source of more places to look for installed tools (for example desktop files or snap packages).
 */
interface LocalToolPathProvider {
  val pathsToScan: List<PathToScan>
}
