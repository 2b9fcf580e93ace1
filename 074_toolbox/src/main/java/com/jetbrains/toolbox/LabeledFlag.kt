/*
 * Holds a serializable pairing of a text label with an enabled flag.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
internal data class LabeledFlag(
  val label: String,
  val enabled: Boolean,
)
