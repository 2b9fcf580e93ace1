/*
 * Maps feed-package uninstall types back into the tools model, the opposite direction of
 * UninstallOptions.toFeedType, with the options mapping reusing the feedback mapping.
 */
@file:JvmName("UninstallOptionsKt")

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.UninstallFeedback as UninstallFeedbackFeed
import com.jetbrains.toolbox.feed.UninstallOptions as UninstallOptionsFeed

/**
 * Copies url, text, confirmText and cancelText across unchanged.
 */
fun UninstallFeedbackFeed.toToolsType() = UninstallFeedback(
  url = url,
  text = text,
  confirmText = confirmText,
  cancelText = cancelText,
)

fun UninstallOptionsFeed.toToolsType() = UninstallOptions(
  feedback = feedback.toToolsType(),
)
