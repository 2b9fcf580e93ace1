/*
 * Holds the directories scanned for installed tools, each with a scan depth, in a map seeded with
 * well-known install locations. A coroutine started at construction adds each install location
 * from settings whenever a new state arrives; it never removes entries. Callers can add or remove
 * paths, and getPathsToScan combines the map with the entries supplied by the path providers.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okio.Path
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap

@VisibleForTesting
class LocalToolPathManagerImpl(
  private val pathProviders: List<LocalToolPathProvider>,
  settingsManager: SettingsManager,
  defaultLevels: Int = 1,
  wellKnownPaths: WellKnownPaths = StandardPaths,
  coroutineScope: CoroutineScope,
) : LocalToolPathManager {

  /**
   * A concurrent map because both the settings collector and outside callers write to it.
   */
  private val paths: MutableMap<Path, Int> = ConcurrentHashMap()

  init {
    val initialPaths = listOf(wellKnownPaths.userInstallPath, wellKnownPaths.systemInstallPath) +
      wellKnownPaths.additionalSystemInstallPaths +
      "/mnt/space/system/ide".toPath()

    initialPaths.forEach { paths[it] = defaultLevels }

    // UNDISPATCHED starts collecting on the constructing thread instead of waiting for a
    // dispatcher.
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      settingsManager.installLocationState.collectLatest { state ->
        state.orEmpty().forEach { paths[it] = defaultLevels }
      }
    }
  }

  /**
   * Provider entries are appended without merging, so the same path can appear twice with
   * different depths.
   */
  override fun getPathsToScan(): List<PathToScan> = paths.map { PathToScan(it.key, it.value) } +
    pathProviders.flatMap { it.pathsToScan }

  override fun addPathToScan(path: Path, levels: Int) {
    // Keeps the deeper of the stored and requested depth, and an absent entry counts as -1. Adding
    // depth 0 for a new path stores 0, and adding depth 1 for a path stored at 2 keeps 2.
    paths.compute(path) { _, prevLevels -> maxOf(levels, prevLevels ?: -1) }
  }

  override fun removePathToScan(path: Path) {
    paths.remove(path)
  }
}
