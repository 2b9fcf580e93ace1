/*
 * Orders child tool entities by the natural order of their tool names, so two tools with equal
 * names compare as equal.
 */
package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.toolbox.platform.tools.entities.ChildToolEntity
import kotlin.comparisons.compareValues

class InstalledToolCardNameComparator : Comparator<ChildToolEntity> {
    override fun compare(a: ChildToolEntity, b: ChildToolEntity): Int =
        compareValues(a.tool.toolInfo.name, b.tool.toolInfo.name)
}
