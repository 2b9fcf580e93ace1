/*
 * Wraps a list of names under one JSON key, empty when the key is absent.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UsedNames(
  @SerialName("used_names")
  val usedNames: List<String> = emptyList(),
) {
  companion object
}
