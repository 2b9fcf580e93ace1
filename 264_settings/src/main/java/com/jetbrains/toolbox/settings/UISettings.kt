package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.i18n.UILanguage
import kotlinx.serialization.Serializable

/**
 * Each default value fills in any field missing from decoded settings input.
 */
@Serializable
data class UISettings(
  val hotkey: String = "",
  val theme: Theme = Theme.System,
  val language: UILanguage = UILanguage.EN,
  val backgroundEffects: BackgroundEffects = BackgroundEffects.AlwaysOn,
  val scale: Float = 1.0f,
  val newUI: Boolean = false,
)
