package com.jetbrains.toolbox.tools.recovery

import okio.Path

interface RecoveryManager {
    /**
     * Takes paths and returns a mutable set, so duplicate paths collapse.
     */
    fun retain(paths: Collection<Path>): MutableSet<Path>

    companion object
}
