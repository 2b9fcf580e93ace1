/*
 * Maps client syllabus DTOs into the entity SyllabusItem tree, keeping only names.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.feature.academy.client.SyllabusItemDto

fun SyllabusItemDto.toSyllabusItem(): SyllabusItem = when(this) {
    is SyllabusItemDto.SyllabusItemContainer -> this.toSyllabusItemContainer()
    is SyllabusItemDto.SyllabusTask -> SyllabusItem.SyllabusTask(this.name)
}

fun SyllabusItemDto.SyllabusItemContainer.toSyllabusItemContainer(): SyllabusItem.SyllabusItemContainer =
    SyllabusItem.SyllabusItemContainer(this.name, this.children.map { it.toSyllabusItem() })
