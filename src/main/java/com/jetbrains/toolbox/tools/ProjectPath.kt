package com.jetbrains.toolbox.tools

/**
 * Represents the path of a project.
 */
@JvmInline
value class ProjectPath internal constructor(
    private val value: String,
)
