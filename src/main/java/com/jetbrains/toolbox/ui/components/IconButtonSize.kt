package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.DefaultIconContainerSize
import org.jetbrains.crystal.decorations.DefaultIndicationCornerRadius

/** The container sizes of icon buttons. */
enum class IconButtonSize(val containerSize: Dp) {
    Medium(DefaultIconContainerSize),
}

/** The corner radius of an icon button's hover and press indication. */
val iconButtonCornerRadius: Dp = DefaultIndicationCornerRadius
