package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * IntelliJ options of an additional install step or command: temporary directories to prepare,
 * VM options to add (as given, or as a template whose placeholders are filled in), and the
 * environment variable that points the IDE at its VM options file.
 */
@Serializable
data class IntelliJOptions(
  @SerialName("temporary_copy_directories") private val directoriesToCopy: List<DirectoryPath> = emptyList(),
  @SerialName("temporary_new_directories") private val directoriesToCreate: List<DirectoryPath> = emptyList(),
  @SerialName("additional_vmoptions_content") val rawAdditionalVmoptionsContent: String = "",
  @SerialName("additional_vmoptions_content_template") val templatedAdditionalVmoptionsContent: String = "",
  @SerialName("vmoptions_environment_variable") val vmoptionsEnvironmentVariable: String = "",
) {
  val dirsToCopy: List<String>
    get() = directoriesToCopy.map { it.name }

  val dirsToCreate: List<String>
    get() = directoriesToCreate.map { it.name }

  /**
   * The VM options to add: the template with each key of [mappings] replaced by its value, or the
   * plain content when there is no template.
   */
  fun additionalVmoptionsContent(mappings: Map<String, String>): String =
    if (templatedAdditionalVmoptionsContent.isEmpty()) {
      rawAdditionalVmoptionsContent
    } else {
      mappings.entries.fold(templatedAdditionalVmoptionsContent) { content, (key, value) -> content.replace(key, value) }
    }
}
