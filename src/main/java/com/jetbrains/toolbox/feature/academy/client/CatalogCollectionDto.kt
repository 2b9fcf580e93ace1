/*
 * Deserializes a named catalog collection of course entries, ignoring any unknown JSON keys.
 */
package com.jetbrains.toolbox.feature.academy.client

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
data class CatalogCollectionDto(val name: String, val courses: List<CourseEntryDto>)
