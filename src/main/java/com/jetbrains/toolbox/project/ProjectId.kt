package com.jetbrains.toolbox.project

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * A [Project] id wrapper class.
 *
 * @property value the project id as [String].
 */
@Serializable
@JvmInline
value class ProjectId(val value: String)
