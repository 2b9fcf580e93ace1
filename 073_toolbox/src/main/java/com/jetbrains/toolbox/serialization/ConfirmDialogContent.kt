/*
 * Carries a confirm dialog's title, message and two button labels, whose names are set to
 * snake_case through SerialName.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable

@Serializable
data class ConfirmDialogContent(
  val title : String,
  val message : String,
  @SerialName("confirm_text")
  val confirmText : String,
  @SerialName("cancel_text")
  val cancelText : String
)
