package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the feed asks for when a tool is uninstalled.
 */
@Serializable
data class UninstallOptions(val feedback: UninstallFeedback)

/**
 * A feedback page to offer after an uninstall: its address and the texts of the question and its
 * two answers.
 */
@Serializable
data class UninstallFeedback(
  val url: String,
  val text: String = "",
  @SerialName("confirm_text") val confirmText: String = "",
  @SerialName("cancel_text") val cancelText: String = "",
)
