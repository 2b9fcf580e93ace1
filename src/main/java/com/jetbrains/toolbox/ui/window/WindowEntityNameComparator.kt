/*
 * Orders window entities by their id's name via compareValues, which sorts null names first.
 */
package com.jetbrains.toolbox.ui.window

import kotlin.comparisons.compareValues

internal class WindowEntityNameComparator : Comparator<WindowEntity> {
  override fun compare(a: WindowEntity, b: WindowEntity): Int {
    return compareValues(a.id.name, b.id.name)
  }
}
