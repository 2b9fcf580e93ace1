/*
 * Builds a 16×16 globe icon once, on first read, and keeps it in a file-private cache so every
 * later read returns the same ImageVector instance. All of the shape is one path of eleven closed
 * subpaths drawn with the even-odd rule. The outermost subpath is a radius-7 circle, and the ten
 * inner regions lie inside it. Where a region overlaps the circle, the point is covered twice, so
 * it stays unpainted. What shows is the gaps between the regions plus a one-unit ring at the edge,
 * which together read as the globe's outline and grid lines.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Null until the getter below first runs; afterwards it holds the built icon.
 */
private var _global: ImageVector? = null

val global: ImageVector get() {
    // The `!!` is needed because a mutable top-level var cannot be smart-cast after the null
    // check.
    if (_global != null) return _global!!
    // The viewport matches the 16dp default size, so path coordinates map one-to-one onto dp when
    // drawn at that size.
    _global = ImageVector.Builder("Global", 16.dp, 16.dp, 16f, 16f)
        .addPath(
            pathData = PathBuilder().apply {
                // Lower lobe. It runs from the bottom tip at (8,14) up to a flat top edge at y=11,
                // where x spans 6.311 to 9.689.
                moveTo(8.0f, 14.0f)
                curveTo(8.076f, 14.0f, 8.2321f, 13.9683f, 8.4653f, 13.7382f)
                curveTo(8.7028f, 13.5038f, 8.9625f, 13.1151f, 9.2022f, 12.5558f)
                curveTo(9.3931f, 12.1104f, 9.5588f, 11.586f, 9.6889f, 11.0f)
                horizontalLineTo(6.311f)
                curveTo(6.4412f, 11.586f, 6.6069f, 12.1104f, 6.7978f, 12.5558f)
                curveTo(7.0375f, 13.1151f, 7.2972f, 13.5038f, 7.5347f, 13.7382f)
                curveTo(7.7679f, 13.9683f, 7.924f, 14.0f, 8.0f, 14.0f)
                close()
                // Central band between y=6 and y=10. Its sides bulge out to x=6 and x=10 at y=8,
                // leaving a gap of about one unit to each neighbouring region.
                moveTo(6.1329f, 10.0f)
                horizontalLineTo(9.8671f)
                curveTo(9.9526f, 9.3764f, 10.0f, 8.7046f, 10.0f, 8.0f)
                curveTo(10.0f, 7.2954f, 9.9526f, 6.6235f, 9.8671f, 6.0f)
                horizontalLineTo(6.1329f)
                curveTo(6.0474f, 6.6235f, 6.0f, 7.2954f, 6.0f, 8.0f)
                curveTo(6.0f, 8.7046f, 6.0474f, 9.3764f, 6.1329f, 10.0f)
                close()
                // Upper lobe, the mirror of the lower lobe about y=8: flat bottom at y=5, tip at
                // (8,2).
                moveTo(6.311f, 5.0f)
                curveTo(6.4412f, 4.414f, 6.6069f, 3.8896f, 6.7978f, 3.4442f)
                curveTo(7.0375f, 2.8849f, 7.2972f, 2.4962f, 7.5347f, 2.2618f)
                curveTo(7.7679f, 2.0317f, 7.924f, 2.0f, 8.0f, 2.0f)
                curveTo(8.076f, 2.0f, 8.2321f, 2.0317f, 8.4653f, 2.2618f)
                curveTo(8.7028f, 2.4962f, 8.9625f, 2.8849f, 9.2022f, 3.4442f)
                curveTo(9.3931f, 3.8896f, 9.5588f, 4.414f, 9.6889f, 5.0f)
                horizontalLineTo(6.311f)
                close()
                // Right band, spanning x ≈ 10.88 to 13.66 over the same y=6..10 rows as the
                // central band. The left band mirrors it about x=8.
                moveTo(10.8758f, 6.0f)
                curveTo(10.9566f, 6.6337f, 11.0f, 7.305f, 11.0f, 8.0f)
                curveTo(11.0f, 8.695f, 10.9566f, 9.3663f, 10.8758f, 10.0f)
                horizontalLineTo(13.6586f)
                curveTo(13.8797f, 9.3744f, 14.0f, 8.7013f, 14.0f, 8.0f)
                curveTo(14.0f, 7.2987f, 13.8797f, 6.6256f, 13.6586f, 6.0f)
                horizontalLineTo(10.8758f)
                close()
                // Top-right corner piece bounded by y=5. The remaining corner pieces repeat it
                // mirrored about x=8 and y=8.
                moveTo(13.1973f, 5.0f)
                horizontalLineTo(10.7113f)
                curveTo(10.4854f, 3.8906f, 10.1382f, 2.9418f, 9.7096f, 2.2471f)
                curveTo(11.1936f, 2.6874f, 12.4373f, 3.6862f, 13.1973f, 5.0f)
                close()
                moveTo(5.2887f, 5.0f)
                horizontalLineTo(2.8027f)
                curveTo(3.5627f, 3.6862f, 4.8064f, 2.6874f, 6.2904f, 2.2471f)
                curveTo(5.8618f, 2.9418f, 5.5146f, 3.8906f, 5.2887f, 5.0f)
                close()
                moveTo(2.3414f, 6.0f)
                horizontalLineTo(5.1242f)
                curveTo(5.0434f, 6.6337f, 5.0f, 7.305f, 5.0f, 8.0f)
                curveTo(5.0f, 8.695f, 5.0434f, 9.3663f, 5.1242f, 10.0f)
                horizontalLineTo(2.3414f)
                curveTo(2.1203f, 9.3744f, 2.0f, 8.7013f, 2.0f, 8.0f)
                curveTo(2.0f, 7.2987f, 2.1203f, 6.6256f, 2.3414f, 6.0f)
                close()
                moveTo(9.7096f, 13.7529f)
                curveTo(10.1382f, 13.0582f, 10.4854f, 12.1094f, 10.7113f, 11.0f)
                horizontalLineTo(13.1973f)
                curveTo(12.4373f, 12.3137f, 11.1936f, 13.3126f, 9.7096f, 13.7529f)
                close()
                moveTo(6.2904f, 13.7529f)
                curveTo(4.8064f, 13.3126f, 3.5627f, 12.3137f, 2.8027f, 11.0f)
                horizontalLineTo(5.2887f)
                curveTo(5.5146f, 12.1094f, 5.8618f, 13.0582f, 6.2904f, 13.7529f)
                close()
                // Outer circle of radius 7 around (8,8), drawn as four cubic quarter-arcs. Each
                // control point sits 3.866 ≈ 0.552 × 7 from its endpoint, the usual cubic
                // approximation of a quarter circle. Its span of 1..15 leaves a ring one unit wide
                // outside the inner regions, which reach out only to radius 6.
                moveTo(8.0f, 1.0f)
                curveTo(11.866f, 1.0f, 15.0f, 4.134f, 15.0f, 8.0f)
                curveTo(15.0f, 11.866f, 11.866f, 15.0f, 8.0f, 15.0f)
                curveTo(4.134f, 15.0f, 1.0f, 11.866f, 1.0f, 8.0f)
                curveTo(1.0f, 4.134f, 4.134f, 1.0f, 8.0f, 1.0f)
                close()
            }.nodes,
            fill = SolidColor(Color(0xFF19191C)),
            pathFillType = PathFillType.EvenOdd,
        )
        .build()
    return _global!!
}
