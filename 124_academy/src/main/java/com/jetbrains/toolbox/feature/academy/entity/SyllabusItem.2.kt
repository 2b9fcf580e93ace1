/*
 * Converts a syllabus DTO tree into entity items; containers and their children call each other
 * recursively, so nesting of any depth is rebuilt.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.feature.academy.client.SyllabusItemDto

fun SyllabusItemDto.toSyllabusItem(): SyllabusItem {
    return when (this) {
        is SyllabusItemDto.SyllabusItemContainer -> this.toSyllabusItemContainer()
        is SyllabusItemDto.SyllabusTask -> SyllabusItem.SyllabusTask(name)
    }
}

fun SyllabusItemDto.SyllabusItemContainer.toSyllabusItemContainer(): SyllabusItem.SyllabusItemContainer =
    SyllabusItem.SyllabusItemContainer(name, children = children.map { it.toSyllabusItem() })
