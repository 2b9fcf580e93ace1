/*
 * Singleton Comparator that orders ProjectState values by delegating to ProjectState.compare.
 */
package com.jetbrains.toolbox

import java.util.Comparator

object EntryComparator3: Comparator<ProjectState> {
    override fun compare(left: ProjectState, right: ProjectState) = ProjectState.compare(left, right)
}
