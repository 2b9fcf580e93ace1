/*
 * Orders ProjectState values by delegating to ProjectState.Companion.compare.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal object EntryComparator : Comparator<ProjectState> {
    override fun compare(first: ProjectState, second: ProjectState): Int = ProjectState.Companion.compare(first, second)
}
