/*
 * Declares an interface that discards changes on a WorkingCopy and tests whether an okio Path is a
 * working copy.
 */
package com.jetbrains.toolbox.filesystem

import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import okio.Path

interface WorkingCopyManager {
    fun discardChanges(workingCopy: WorkingCopy)

    fun isWorkingCopy(path: Path): Boolean
}
