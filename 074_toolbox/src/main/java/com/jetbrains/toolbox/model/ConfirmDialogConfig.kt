/*
 * Serializable text for a confirmation dialog; both button labels use snake_case keys in
 * serialized form.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmDialogConfig(
  val title: String,
  val message: String,
  @SerialName("confirm_text")
  val confirmText: String,
  @SerialName("cancel_text")
  val cancelText: String
) {
  companion object
}
