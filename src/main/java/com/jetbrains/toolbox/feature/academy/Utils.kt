/*
 * Counts syllabus lessons, adding a per-container amount chosen by the type of its first child.
 */
package com.jetbrains.toolbox.feature.academy

import com.jetbrains.toolbox.feature.academy.entity.SyllabusItem
import kotlin.collections.firstOrNull

fun countLessons(syllabus: List<SyllabusItem.SyllabusItemContainer>) = syllabus.sumOf {
    // Three child containers add 3, while any number of tasks adds just 1.
    when (it.children.firstOrNull()) {
        null -> 0
        is SyllabusItem.SyllabusItemContainer -> it.children.size
        is SyllabusItem.SyllabusTask -> 1
    }
}
