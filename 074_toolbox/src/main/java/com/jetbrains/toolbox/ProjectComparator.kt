/*
 * Wraps Project.compare as a Comparator, so ProjectListProcessor.mergeDuplicates can sort each
 * duplicate group.
 */
package com.jetbrains.toolbox

object ProjectComparator : Comparator<Project> {
    override fun compare(first: Project, second: Project): Int {
        return Project.compare(first, second)
    }
}
