package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable
import com.jetbrains.toolbox.feed.UninstallFeedback as UninstallFeedbackFeed

/**
 * The feedback page offered after a tool is uninstalled, with the texts of its question and
 * answers.
 */
@Serializable
data class UninstallFeedback(
  val url: String,
  val text: String,
  val confirmText: String,
  val cancelText: String,
) {
  fun toFeedType(): UninstallFeedbackFeed = UninstallFeedbackFeed(
    url = url,
    text = text,
    confirmText = confirmText,
    cancelText = cancelText,
  )
}
