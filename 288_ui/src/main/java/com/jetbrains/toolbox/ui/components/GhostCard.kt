/*
 * Draws a placeholder card while real content is loading: two rows, each split into two equal
 * columns, and each column holds three fading blocks. The card takes its background and shadow
 * from LocalCardStyle, and its block color, shape and padding from GhostCardDefaults. Every
 * GhostBlock runs its own endless alpha animation, so the card pulses without any outside state or
 * calls.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalIslandColor

@Composable
fun GhostCard(modifier: Modifier = Modifier) {
    val style = LocalCardStyle.current
    // Island reads its fill from LocalIslandColor, so the current card style's background is
    // provided here.
    CompositionLocalProvider(LocalIslandColor provides style.backgroundColor) {
        // Zero padding leaves GhostCardDefaults.columnPadding as the only inset around the blocks.
        Island(
            modifier = modifier.cardShadow(style.shadow),
            padding = PaddingValues(0.unit),
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Two rows of ghost blocks
                repeat(2) {
                    // A 1.unit gap separates the two columns.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                        repeat(2) {
                            // weight(1f) on both columns gives each one half of the width left
                            // after the gap.
                            Column(
                                modifier = Modifier.weight(1f).padding(GhostCardDefaults.columnPadding),
                            ) {
                                // This block has a fixed size of 60 by 12 units, unlike the
                                // full-width block below it.
                                GhostBlock(modifier = Modifier.size(width = 60.unit, height = 12.unit))
                                Spacer(modifier = Modifier.height(1.unit))
                                GhostBlock(modifier = Modifier.fillMaxWidth())
                                Spacer(modifier = Modifier.height(1.unit))
                                GhostBlock(modifier = Modifier.size(width = 40.unit, height = 6.unit))
                            }
                        }
                    }
                    // This spacer follows every row, including the last one, so the card ends with
                    // a 1.unit gap.
                    Spacer(modifier = Modifier.height(1.unit).fillMaxWidth())
                }
            }
        }
    }
}

@Composable
fun GhostBlock(modifier: Modifier = Modifier) {
    val infiniteTransition = rememberInfiniteTransition()
    // Alpha eases from 1 to 0.5 over 1000 ms and then back, so one full pulse takes 2000 ms and
    // repeats without end.
    val animatedAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = .5f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        )
    )
    // Alpha comes before background in the chain, so the fill color fades with the animation.
    Box(
        modifier = modifier
            .alpha(animatedAlpha)
            .background(GhostCardDefaults.blockColor.current, shape = GhostCardDefaults.blockShape)
    )
}
