/*
 * Holds a thread-safe map from directory to scan depth, seeded with the well-known user, system
 * and additional install paths at the default depth. Each request returns these entries followed
 * by every provider's paths, with no deduplication.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.WellKnownPaths
import okio.Path
import java.util.concurrent.ConcurrentHashMap

class LocalToolPathManagerImpl(private val pathProviders: List<LocalToolPathProvider>,
                               defaultLevels: Int = 1,
                               wellKnownPaths: WellKnownPaths= StandardPaths) : LocalToolPathManager {

  private val paths = ConcurrentHashMap<Path, Int>()

  init {
    listOf(
      wellKnownPaths.userInstallPath,
      wellKnownPaths.systemInstallPath
    ).plus(wellKnownPaths.additionalSystemInstallPaths)
      .forEach { paths[it] = defaultLevels }
  }

  override fun getPathsToScan(): List<PathToScan> {
    return paths.map {
      PathToScan(it.key, it.value)
    }.plus(pathProviders.flatMap(LocalToolPathProvider::getPathsToScan))
  }

  override fun addPathToScan(path: Path, levels: Int) {
    // Keeps the larger depth: an entry at 1 stays 1 after adding 0, but becomes 3 after adding 3.
    paths.compute(path) { _, prevLevels -> levels.coerceAtLeast(prevLevels ?: -1) }
  }

  override fun removePathToScan(path: Path) {
    paths.remove(path)
  }
}
