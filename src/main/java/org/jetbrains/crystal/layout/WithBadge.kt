package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A container that overlays a badge on top of the content it wraps.
 *
 * The badge area gets cut out of the content via [BlendMode.Clear],
 * which requires the content to be drawn with [CompositingStrategy.Offscreen].
 *
 * @param content The content that will be surrounded by the badge.
 * @param modifier A modifier to apply to the outermost container.
 * @param badgeSize The size of the badge, defaults to 1/4 of the content size.
 * @param badgeAlignment The alignment of the badge relative to the content.
 * @param badge A composable that renders the badge content.
 */
@Composable
fun WithBadge(
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    badgeSize: Dp = Dp.Unspecified,
    badgeAlignment: BadgeAlignment = BadgeAlignment.BottomEnd,
    badge: @Composable (Dp) -> Unit,
) {
    val density = LocalDensity.current
    // Written from onGloballyPositioned, so the default badge size catches up one recomposition
    // after layout.
    val iconSize = remember { mutableStateOf(0.dp) }
    // Dp.Unspecified is NaN, so a NaN value means "not given". For example, 48dp content gets a
    // 12dp badge. Until the first layout, iconSize is 0, so the default badge is 0dp.
    val finalBadgeSize = if (badgeSize.value.isNaN()) iconSize.value / 4 else badgeSize
    // For example, a 12dp badge at density 2 gives a 12px radius, so cutOutRadius is 18px.
    val finalBadgeRadiusPx = with(density) { finalBadgeSize.toPx() } / 2

    // The cut-out is larger than the badge, leaving a gap around it.
    val cutOutRadius = finalBadgeRadiusPx * 1.5f

    Box(modifier) {
        // BlendMode.Clear in the content will clear the whole screen,
        // requiring to use CompositingStrategy.Offscreen
        Box(
            Modifier
                .onGloballyPositioned { iconSize.value = with(density) { minOf(it.size.width, it.size.height).toDp() } }
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The content must be drawn before the Clear circle, or there is nothing yet
                    // to erase.
                    drawContent()

                    // Center the cut-out on the corner where the badge is placed.
                    val cutOutCenter = when (badgeAlignment) {
                        BadgeAlignment.TopStart -> Offset(finalBadgeRadiusPx, finalBadgeRadiusPx)
                        BadgeAlignment.TopEnd -> Offset(size.width - finalBadgeRadiusPx, finalBadgeRadiusPx)
                        BadgeAlignment.BottomStart -> Offset(finalBadgeRadiusPx, size.height - finalBadgeRadiusPx)
                        // Each center is inset by one badge radius, so it matches a badge placed
                        // flush in that corner.
                        BadgeAlignment.BottomEnd -> Offset(size.width - finalBadgeRadiusPx, size.height - finalBadgeRadiusPx)
                    }
                    drawCircle(
                        color = Color.Unspecified,
                        radius = cutOutRadius,
                        center = cutOutCenter,
                        blendMode = BlendMode.Clear
                    )
                }
        ) {
            content()
        }

        // The badge is a sibling outside the offscreen layer, so the cut-out never erases it.
        Box(Modifier.align(badgeAlignment.toAlignment())) {
            badge(finalBadgeSize)
        }
    }
}

/**
 * Wraps [content] with the given [badge] in the corner [alignment] names; a null badge or
 * [Badge.None] shows the content alone, with no cut-out.
 */
@Composable
fun WithBadge(
    badge: Badge?,
    modifier: Modifier = Modifier,
    badgeSize: Dp = Dp.Unspecified,
    alignment: BadgeAlignment = BadgeAlignment.BottomEnd,
    content: @Composable () -> Unit,
) {
    if (badge == null || badge == Badge.None) {
        Box(modifier) { content() }
    } else {
        WithBadge(content, modifier, badgeSize, alignment) { size -> badge(size) }
    }
}
