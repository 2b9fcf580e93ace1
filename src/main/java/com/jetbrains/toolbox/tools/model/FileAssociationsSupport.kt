/*
 * Serializable tools-model record of file extensions and opening arguments, copied field by field
 * into the feed package's type.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class FileAssociationsSupport(
  val extensionsWithoutDot: Set<String>,
  val nonStandardArgsForFileOpening: List<String>? = null,
) {
  fun toFeedType(): com.jetbrains.toolbox.feed.FileAssociationsSupport = com.jetbrains.toolbox.feed.FileAssociationsSupport(
    extensionsWithoutDot,
    nonStandardArgsForFileOpening
  )

  object Factory
}
