package org.jetbrains.crystal

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit

/** The gap between a dropdown's anchor and its menu (the menu's offset below the anchor). */
val dropdownMenuInset: Dp = 1.unit

/** The padding the dropdown menu keeps above and below its items. */
val dropdownMenuVerticalPadding: Dp = 8.dp
