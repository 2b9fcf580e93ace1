/*
 * Renders an always-enabled, non-focusable button inside a tooltip area that shows a restart icon,
 * a small gap, and a localized one-line label. Top and bottom padding come straight from the
 * default button padding. Start and end padding are each reduced by the same gap that separates
 * the icon from the text.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.max

import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.DefaultButtonIconSize
import org.jetbrains.crystal.Gap
import org.jetbrains.crystal.Svg
import androidx.compose.material.Text
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.DefaultButtonPaddingValues as defaultButtonPaddingValues
import org.jetbrains.crystal.geometry.unit
import androidx.compose.material.LocalContentColor as localContentColor

@Composable
fun RestartButton(tooltipText: String?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    // Needed to resolve start and end padding, so that right-to-left layouts trim the correct
    // sides.
    val layoutDirection = LocalLayoutDirection.current
    TooltipArea(tooltipText) {
        // Each horizontal side loses one RestartButtonGap, so the total horizontal padding shrinks
        // by two gaps while the content grows by one. Any side narrower than the gap ends up at
        // zero.
        Button(
            onClick,
            modifier = modifier,
            enabled = true,
            focusable = false,
            contentPadding = PaddingValues(
                start = defaultButtonPaddingValues.calculateStartPadding(layoutDirection).withoutRestartButtonGap(),
                top = defaultButtonPaddingValues.calculateTopPadding(),
                end = defaultButtonPaddingValues.calculateEndPadding(layoutDirection).withoutRestartButtonGap(),
                bottom = defaultButtonPaddingValues.calculateBottomPadding(),
            ),
        ) {
            Svg(
                RestartButtonIcon,
                modifier = Modifier
                    .size(DefaultButtonIconSize)
                    .localContentColor(localContentColor)
            )
            Gap(RestartButtonGap)
            // Kept to a single line, so a narrow button ellipsizes the label instead of growing
            // taller.
            Text(
                i18n.gettext("version.fixit.apply.changes.button"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Shrinks a horizontal padding by the icon gap, never going below zero.
private fun Dp.withoutRestartButtonGap(): Dp = unit(0).let { minimum ->
    max(minimum, this - RestartButtonGap)
}

/**
 * The gap between the restart button icon and the text.
 */
private val RestartButtonGap = unit(0.5)
