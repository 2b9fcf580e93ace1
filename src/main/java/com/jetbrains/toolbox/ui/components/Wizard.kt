/*
 * Draws a row of small animated dots that shows progress through a wizard's pages. WizardPager
 * emits one WizardPagerStep per page and sets each dot's selected flag from selectedIndex. In
 * gradual mode, every page up to the current one is lit. Otherwise only the current dot is lit,
 * and the other dots accept clicks.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

private val DefaultWizardTopPadding = 3.unit
private val DefaultWizardBottomPadding = 4.unit
private val DefaultWizardHorizontalPadding = 5.unit

internal val DefaultWizardNavigatorHeight = 3.unit

@Composable
fun WizardPager(
    selectedIndex: Int,
    count: Int,
    gradual: Boolean = true,
    onClick: ((Int) -> Unit)? = null
) {
    HorizontalZebra(1.unit) {
        repeat(count) {
            if (gradual) {
                // Example: with count 4 and selectedIndex 2, dots 0, 1 and 2 are lit; this branch
                // attaches no click handler, so onClick is ignored.
                WizardPagerStep(it <= selectedIndex)
            }
            else {
                val selected = it == selectedIndex
                val interactionSource = remember { MutableInteractionSource() }
                // Keyed on the index, selectedIndex and onClick, so the lambda is rebuilt when any
                // of them changes; clicking the current dot, or any dot when onClick is null, does
                // nothing.
                val onClickImpl = remember(it, selectedIndex, onClick) {
                    { if (it != selectedIndex) onClick?.invoke(it) }
                }
                // The hand cursor marks only the dots that react to clicks, and indication = null
                // draws no press feedback.
                WizardPagerStep(
                    selected,
                    modifier = Modifier.pointerHoverIcon(if (selected) PointerIcon.Default else PointerIcon.Hand)
                        .clickable(interactionSource = interactionSource, indication = null, onClick = onClickImpl)
                )
            }
        }
    }
}

@Composable
fun WizardPagerStep(
    selected: Boolean,
    modifier: Modifier = Modifier,
    circleModifier: Modifier = Modifier
) {
    // A change of selection fades the color over defaultTween(250) instead of switching at once.
    val color by animateColorAsState(if (selected) CrystalPalette.Blues.primaryAccent.current else CrystalPalette.General.delimiter.current,
        defaultTween(250))
    Box(
        modifier = modifier.size(1.unit),
        contentAlignment = Alignment.Center
    ) {
        // CornerSize(50) rounds each corner by half the square's size, so the surface is drawn as
        // a circle centered in the 1.unit box.
        Surface(
            modifier = circleModifier.size(0.75.unit),
            shape = MaterialTheme.shapes.small.copy(CornerSize(50)),
            color = color,
        ) { }
    }
}
