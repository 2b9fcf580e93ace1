/*
 * Sorts sidebar entities in ascending order of eid by delegating to compareValues.
 */
package com.jetbrains.toolbox.ui.mainwindow

import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity

/**
 * Orders [SidebarItemEntity] by their entity ID.
 */
internal class SidebarItemEidComparator : Comparator<SidebarItemEntity> {
  override fun compare(a: SidebarItemEntity, b: SidebarItemEntity): Int {
    return compareValues(a.eid, b.eid)
  }
}
