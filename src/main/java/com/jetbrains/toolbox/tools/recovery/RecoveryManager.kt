package com.jetbrains.toolbox.tools.recovery

import okio.Path

interface RecoveryManager {
    /**
     * Takes paths and returns a mutable set, so duplicate paths collapse.
     */
    fun retain(paths: Collection<Path>): MutableSet<Path>

    /**
     * The recorded state of an unfinished installation into [installationDirectory], if there is one.
     */
    fun getStateFile(installationDirectory: Path): StateFile?

    companion object
}

/**
 * A state file of the recovery directory and the installation state it holds.
 */
data class StateFile(val path: Path, val state: State)
