/*
 * Keeps the directories to scan for installed tools, each with a depth in levels, and joins them
 * with the paths the providers supply. Construction puts the well-known install paths and one
 * fixed path in the map at the default depth. It then follows settings and adds the configured
 * install location whenever one is set.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.settings.SettingsManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okio.Path
import okio.Path.Companion.toPath

class LocalToolPathManagerImpl(
    private val pathProviders: List<LocalToolPathProvider>,
    settingsManager: SettingsManager,
    defaultLevels: Int = 1,
    wellKnownPaths: WellKnownPaths = StandardPaths,
    coroutineScope: CoroutineScope,
) : LocalToolPathManager {

    private val paths: MutableMap<Path, Int> = ConcurrentHashMap()

    override val pathsToScan: List<PathToScan>
        get() {
            // Built on each read, with registered paths first; a path that a provider also lists
            // appears twice.
            return paths.map { PathToScan(it.key, it.value) } + pathProviders.flatMap { it.pathsToScan }
        }

    override fun addPathToScan(path: Path, levels: Int) {
        // Keep the deeper scan level if the path is already registered
        paths.compute(path) { _, prevLevels -> max(levels, prevLevels ?: -1)}
    }

    override fun removePathToScan(path: Path) {
        paths.remove(path)
    }

    init {
        val initialPaths = listOf(
            wellKnownPaths.userInstallPath,
            wellKnownPaths.systemInstallPath
        ) + wellKnownPaths.additionalSystemInstallPaths + "/mnt/space/system/ide".toPath()

        initialPaths.forEach { paths[it] = defaultLevels }

        // UNDISPATCHED starts collecting before the constructor returns and runs until the first
        // suspension.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            settingsManager.settings.collectLatest { settings ->
                settings.install_location?.let {
                    addPathToScan(it.toPath(), defaultLevels)
                }
            }
        }
    }
}
