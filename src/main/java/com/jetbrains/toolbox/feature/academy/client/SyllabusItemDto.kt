/*
 * Models a syllabus as a tree that kotlinx.serialization decodes polymorphically, where the
 * discriminator value "container" or "task" selects the subtype.
 */
package com.jetbrains.toolbox.feature.academy.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
sealed interface SyllabusItemDto {
  /**
   * Containers nest recursively through children, and extra JSON keys are ignored instead of
   * failing decoding.
   */
  @Serializable
  @SerialName("container")
  @JsonIgnoreUnknownKeys
  data class SyllabusItemContainer(
    val name: String,
    val children: List<SyllabusItemDto>,
  ) : SyllabusItemDto

  @Serializable
  @SerialName("task")
  @JsonIgnoreUnknownKeys
  data class SyllabusTask(val name: String) : SyllabusItemDto
}
