/*
 * Holds one serializable page of projects, with its next and totalCount values.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any is missing.
 */
@Serializable
data class SpaceProjects(val next: Int,
                         val totalCount: Int,
                         val data: List<SpaceProject>)
