package com.jetbrains.toolbox.filesystem

import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import okio.Path

interface WorkingCopyManager {
    suspend fun create(path: Path, empty: Boolean = true): WorkingCopy

    suspend fun register(path: Path, target: Path): WorkingCopy

    /**
     * target is nullable, so every implementation must accept a null target here.
     */
    suspend fun applyChanges(workingCopy: WorkingCopy, target: Path?)

    fun discardChanges(workingCopy: WorkingCopy)

    fun isWorkingCopy(path: Path): Boolean
}
