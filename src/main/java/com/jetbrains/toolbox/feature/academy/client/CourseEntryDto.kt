/*
 * Deserializes one course entry from JSON, skipping unknown keys; only externalId can be read
 * outside the class.
 */
package com.jetbrains.toolbox.feature.academy.client

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@JsonIgnoreUnknownKeys
@Serializable
data class CourseEntryDto(
    private val id: String,
    val externalId: String,
    private val title: String,
    private val source: String,
)
