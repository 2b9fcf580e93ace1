/*
 * Orders ProjectInfo values by passing every comparison to ProjectInfo.compare, and exposes one
 * shared instance to Java callers.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal class ItemComparator : Comparator<ProjectInfo> {
  companion object {
    @JvmField
    val instance: Comparator<ProjectInfo> = ItemComparator()
  }

  override fun compare(a: ProjectInfo, b: ProjectInfo): Int = ProjectInfo.compare(a, b)
}
