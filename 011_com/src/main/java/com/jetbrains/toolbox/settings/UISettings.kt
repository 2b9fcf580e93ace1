/*
 * Holds user interface preferences as one serializable immutable value; every field has a default,
 * so keys missing from the stored data decode to those defaults.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.UILanguage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Window mode defaults on under Linux, or when TOOLBOX_FORCE_WINDOW_MODE equals "true" in any
 * letter case; an unset variable leaves it off elsewhere.
 */
@Serializable
data class UISettings(
  val hotkey: String = "",
  @SerialName("window_mode")
  val windowMode: Boolean = OS.isLinux() || System.getenv("TOOLBOX_FORCE_WINDOW_MODE").equals("true", ignoreCase = true),
  val theme: Theme = Theme.System,
  val language: UILanguage = UILanguage.EN,
  private val lastSelectedGatewayProviderId: String? = null,
  val backgroundEffects: Boolean = true
)
