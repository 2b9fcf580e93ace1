package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

/**
 * Holds the card height and the smallest width a card may take.
 */
data class CourseCardStyle(
    val height: Dp,
    val minWidth: Dp
)

/** The course card size for the cards below; screens provide their own height with copy(). */
val LocalCourseCardStyle = staticCompositionLocalOf { CourseCardStyle(height = 15.5.unit, minWidth = 27.5.unit) }
