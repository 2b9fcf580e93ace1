/*
 * Holds user interface preferences as one serializable value. Every property has a default, so
 * fields absent from stored data decode to those defaults.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.UILanguage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With no stored value, window mode is on under Linux, or when TOOLBOX_FORCE_WINDOW_MODE is "true"
 * in any letter case; an unset variable leaves it off.
 */
@Serializable
data class UISettings(
  val hotkey: String = "",
  @SerialName("window_mode")
  val windowMode: Boolean = OS.isLinux() || System.getenv("TOOLBOX_FORCE_WINDOW_MODE").equals("true", ignoreCase = true),
  val theme: Theme = Theme.System,
  val language: UILanguage = UILanguage.EN,
  val backgroundEffects: BackgroundEffects = BackgroundEffects.AlwaysOn,
  val scale: Float = 1.0f,
  val newUI: Boolean = false,
  private val lastSelectedGatewayProviderId: String? = null,
)
