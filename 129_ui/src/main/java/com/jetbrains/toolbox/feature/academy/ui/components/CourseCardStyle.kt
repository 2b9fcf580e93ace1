package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.ui.unit.Dp

/**
 * Holds the card height and the smallest width a card may take.
 */
data class CourseCardStyle(
    val height: Dp,
    val minWidth: Dp
)
