package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.ui.images.UiImage

/**
 * The sidebar entry a screen belongs to; the window header shows its name and icon in place of the
 * screen's own title.
 */
data class ScreenCategory(
  val name: LocalizableString,
  val icon: UiImage?,
)

/**
 * Tells which sidebar entry a screen belongs to, or null when it knows of none.
 */
interface ScreenCategoryProvider {
  fun resolve(screen: Screen): ScreenCategory?
}
