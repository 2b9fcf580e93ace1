/*
 * Serializable list of extra install steps, empty when the field is absent.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInstallAction(
  val steps: List<AdditionalInstallStep> = emptyList()
)
