/*
 * Orders project records by delegating every comparison to ProjectRecord.compare.
 */
package com.jetbrains.toolbox

object ProjectComparator : Comparator<ProjectRecord> {
  override fun compare(first: ProjectRecord, second: ProjectRecord) = ProjectRecord.compare(first, second)
}
