/*
 * Models a syllabus as a tree where named containers hold child items and tasks are leaves.
 */
package com.jetbrains.toolbox.feature.academy.entity

sealed interface SyllabusItem {
  val name: String

  data class SyllabusItemContainer(override val name: String, val children: List<SyllabusItem>) : SyllabusItem
  data class SyllabusTask(override val name: String) : SyllabusItem
}
