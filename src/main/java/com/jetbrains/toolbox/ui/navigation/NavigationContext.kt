package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.fus.FusEnums

/**
 * One step of navigation, as passed to the navigator's onAfterNavigate: the screen left, the
 * screen opened, and how the user asked for it.
 */
data class NavigationContext(
  val from: Screen,
  val to: Screen,
  val generator: FusEnums.UIGenerator,
)
