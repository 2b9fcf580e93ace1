package com.jetbrains.toolbox.feature.academy.impl.project

import okio.Path

/**
 * A course entry read from a course storage config XML file
 */
internal data class CourseStorageRecord(
    val id: Int,
    private val name: String,
    val type: String,
    val location: Path,
    val courseMode: CourseMode,
    val tasksSolved: Int?,
    val tasksTotal: Int?
)
