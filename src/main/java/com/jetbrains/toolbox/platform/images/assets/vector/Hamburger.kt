/*
 * Builds a three-bar menu icon on a 16×16 viewport once, caches it in a file-private variable, and
 * returns that same instance on every later read. Each bar is its own path with a solid fill at
 * 0.83 alpha.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Stays null until the first read of the getter fills it.
 */
private var _hamburger: ImageVector? = null

val hamburger: ImageVector get() {
    // `!!` is required because a mutable top-level var cannot be smart-cast after the null check.
    if (_hamburger != null) return _hamburger!!
    _hamburger = ImageVector.Builder("Hamburger", 16.dp, 16.dp, 16f, 16f)
        .addPath(
            pathData = PathBuilder().apply {
                // Top bar: 14 units wide (x 1 to 15) and 1 unit tall (y 3.0015 to 4.0015). Its
                // rounded ends are half-ellipses reaching 0.5833 in from each side.
                moveTo(1.0f, 3.5015f)
                curveTo(1.0f, 3.2253f, 1.2612f, 3.0015f, 1.5833f, 3.0015f)
                horizontalLineTo(14.4167f)
                curveTo(14.7388f, 3.0015f, 15.0f, 3.2253f, 15.0f, 3.5015f)
                curveTo(15.0f, 3.7776f, 14.7388f, 4.0015f, 14.4167f, 4.0015f)
                horizontalLineTo(1.5833f)
                curveTo(1.2612f, 4.0015f, 1.0f, 3.7776f, 1.0f, 3.5015f)
                close()
            }.nodes,
            fill = SolidColor(Color(0xFFFFFFFF)),
            fillAlpha = 0.83f,
        )
        .addPath(
            pathData = PathBuilder().apply {
                // Middle bar, the same shape shifted down exactly 4 units.
                moveTo(1.0f, 7.5015f)
                curveTo(1.0f, 7.2253f, 1.2612f, 7.0015f, 1.5833f, 7.0015f)
                horizontalLineTo(14.4167f)
                curveTo(14.7388f, 7.0015f, 15.0f, 7.2253f, 15.0f, 7.5015f)
                curveTo(15.0f, 7.7776f, 14.7388f, 8.0015f, 14.4167f, 8.0015f)
                horizontalLineTo(1.5833f)
                curveTo(1.2612f, 8.0015f, 1.0f, 7.7776f, 1.0f, 7.5015f)
                close()
            }.nodes,
            fill = SolidColor(Color(0xFFFFFFFF)),
            fillAlpha = 0.83f,
        )
        .addPath(
            pathData = PathBuilder().apply {
                // Bottom bar, at y 11 to 12. It starts at a different corner and runs the other
                // way, but as a separate path its direction does not change how it fills.
                moveTo(1.5833f, 11.0f)
                curveTo(1.2612f, 11.0f, 1.0f, 11.2239f, 1.0f, 11.5f)
                curveTo(1.0f, 11.7761f, 1.2612f, 12.0f, 1.5833f, 12.0f)
                horizontalLineTo(14.4167f)
                curveTo(14.7388f, 12.0f, 15.0f, 11.7761f, 15.0f, 11.5f)
                curveTo(15.0f, 11.2239f, 14.7388f, 11.0f, 14.4167f, 11.0f)
                horizontalLineTo(1.5833f)
                close()
            }.nodes,
            fill = SolidColor(Color(0xFFFFFFFF)),
            fillAlpha = 0.83f,
        )
        .build()
    // The cache is set just above, so it is non-null here.
    return _hamburger!!
}
