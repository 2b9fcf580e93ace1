package com.jetbrains.toolbox

import java.util.Comparator

/**
 * Factory class to retrieve the comparator for [ProjectEntry] objects.
 * Access the comparator via the [comparator] method.
 */
class ProjectEntryComparatorFactory private constructor() {
    /**
     * Returns the comparator that compares [ProjectEntry] objects.
     */
    fun comparator(): Comparator<ProjectEntry> {
        return ProjectEntry.getComparator()
    }
}
