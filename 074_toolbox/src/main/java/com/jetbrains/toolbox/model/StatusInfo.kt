/*
 * Wraps a Status; @Required makes the status key mandatory when decoding, despite the UNKNOWN
 * default.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class StatusInfo(
  @Required
  val status: Status = Status.UNKNOWN,
)
