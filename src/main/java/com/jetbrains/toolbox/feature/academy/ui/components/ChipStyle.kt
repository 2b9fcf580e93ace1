/*
 * Holds a chip's padding, shape and per-state colors as one data-class value that can be compared
 * and copied.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import org.jetbrains.crystal.ThemeColor

/**
 * contentStyle is a composable lambda, so the text style can only be resolved while composing.
 */
data class ChipStyle(
    val padding: PaddingValues,
    val shape : CornerBasedShape,
    val backgroundColor : ThemeColor,
    val hoveredBackgroundColor : ThemeColor,
    val pressedBackgroundColor : ThemeColor,
    val animationDuration : Int = 100,
    val contentColor : ThemeColor,
    val contentStyle : @Composable () -> TextStyle
)
