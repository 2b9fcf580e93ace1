/*
 * Adapts ProjectRequest.compare into a Comparator so that project lists can be ordered with
 * sortWith.
 */
package com.jetbrains.toolbox

internal object ProjectComparator : Comparator<ProjectRequest> {

    override fun compare(first: ProjectRequest, second: ProjectRequest): Int =
        ProjectRequest.compare(first, second)
}
