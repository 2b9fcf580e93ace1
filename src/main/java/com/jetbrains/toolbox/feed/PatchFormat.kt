package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The format of a patch the feed serves; the app applies IntelliJ patches only.
 */
@Serializable
enum class PatchFormat {
  @SerialName("intellij") IntelliJ,
  @SerialName("unknown") Unknown,
}
