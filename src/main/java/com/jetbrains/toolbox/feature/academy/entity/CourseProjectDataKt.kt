/*
 * Treats a project as completed only when solved equals a positive total.
 */
@file:JvmName("CourseProjectDataKt")

package com.jetbrains.toolbox.feature.academy.entity

val CourseProjectData.isCompleted: Boolean get() =
  tasksTotal != null && tasksTotal > 0 && tasksSolved == tasksTotal
