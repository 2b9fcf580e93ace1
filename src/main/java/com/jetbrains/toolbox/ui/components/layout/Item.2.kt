package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

private val DefaultItemRowPadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 0.5.unit)

/**
 * An item row: an optional pre-action or icon in front, a title row with an optional action,
 * and an optional description below the title.
 */
@Composable
public fun Item(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemRowPadding,
    animateContentSize: Boolean = false,
    iconTextGap: Dp = 1.5.unit,
    icon: @Composable ((Dp) -> Unit)? = null,
    preAction: @Composable (BoxScope.(Dp) -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
    description: @Composable (ColumnScope.() -> Unit)? = null
) {
    // Only vertical padding goes on the row; horizontal padding comes from spacers, so a
    // pre-action can occupy the start inset.
    Row(
        modifier
            .fillMaxWidth()
            .padding(
                top = contentPadding.calculateTopPadding(),
                bottom = contentPadding.calculateBottomPadding()
            )
            .then(if (animateContentSize) Modifier.animateContentSize(animationSpec = fastTween()) else Modifier),
        verticalAlignment = Alignment.Top
    ) {
        // Start and end are resolved for the current layout direction, so right-to-left layouts
        // mirror the insets.
        val layoutDirection = LocalLayoutDirection.current
        val startPadding = contentPadding.calculateStartPadding(layoutDirection)
        val endPadding = contentPadding.calculateEndPadding(layoutDirection)

        if (preAction != null) {
            // The pre-action fills a square exactly as wide as the start padding, so it sits
            // inside the inset instead of pushing the content right; it gets that size as its
            // argument.
            Box(
                Modifier.requiredSize(startPadding).align(Alignment.CenterVertically),
                contentAlignment = Alignment.Center
            ) {
                preAction.invoke(this, startPadding)
            }
        } else {
            // With no pre-action, a spacer of the same width keeps the title aligned with items
            // that have one.
            HSpacer(startPadding)
        }

        icon?.let {
            it.invoke(size.iconSize)
            HSpacer(iconTextGap)
        }

        // The weight takes the remaining width, which keeps the end spacer at the row's end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SpacedRow(
                1.unit,
                Modifier.heightIn(min = 3.unit),
            ) {
                // The title takes the width the action leaves, so a title that fills its width
                // does not push the action out of the row.
                Row(Modifier.weight(1f)) { title() }
                action?.invoke(this)
            }
            if (description != null) {
                WithContentColor(
                    CrystalPalette.General.secondaryText,
                    LocalTextStyle provides MaterialTheme.typography.body2
                ) {
                    description()
                }
            }
        }
        HSpacer(endPadding)
    }
}
