/*
 * Serializable wrapper carrying the uninstall feedback as its only field.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Feedback has no default, so decoding fails without it.
 */
@Serializable
data class UninstallOptions(
  val feedback: UninstallFeedback
)
