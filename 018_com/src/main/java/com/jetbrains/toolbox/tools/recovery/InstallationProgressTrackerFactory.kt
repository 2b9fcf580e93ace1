/*
 * Starts tracking one installation by picking an unused state-file path in the given directory and
 * passing it to InstallationProgressTrackerImpl, along with an Init-phase State that holds the
 * target path, unpacked path and build.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.tools.model.ToolBuild
import okio.FileSystem
import okio.Path
import kotlin.random.Random

class InstallationProgressTrackerFactory(private val directory: Path, private val fileSystem: FileSystem) :
    InstallationProgressTracker.Factory {
    override fun installationStarted(
        build: ToolBuild,
        targetPath: Path,
        unpackedPath: Path
    ): InstallationProgressTracker {
        val stateFilePath = findNewPath(targetPath.name)
        // The backup directory is null because nothing has been moved aside yet.
        val state = State(State.Phase.Init, targetPath, unpackedPath, null, build)
        return InstallationProgressTrackerImpl(targetPath, stateFilePath, state, fileSystem)
    }

    private fun findNewPath(prefix: String): Path {
        // Keeps drawing a new random hex suffix until it finds a name not yet on disk, with no
        // limit on attempts.
        while (true) {
            val random = Random.nextLong().toString(16)
            val file = directory / "$prefix-$random.state.json"
            if (!fileSystem.exists(file)) {
                return file
            }
        }
    }
}
