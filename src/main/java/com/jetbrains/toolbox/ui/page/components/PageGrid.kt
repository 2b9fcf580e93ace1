/*
 * Lays out page items in a wrapping grid whose column count adapts to the width it receives.
 * Width, spacing and minimum column width are turned into whole pixels to derive a column count
 * and column width. A navigation layout carrying that count is provided to descendants, and
 * content places items in a FlowRow through a PageGridScope.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.ui.navigation.LocalNavigationLayout
import com.jetbrains.toolbox.ui.navigation.NavigationLayout

@Composable
fun PageGrid(
    modifier: Modifier = Modifier,
    columns: Int = LocalPageGridStyle.current.maxColumnCount,
    minColumnWidth: Dp = LocalPageGridStyle.current.minItemWidth,
    spacing: Dp = LocalPageGridStyle.current.spacing,
    content: @Composable PageGridScope.() -> Unit,
) {
    // Identity key kept across recompositions and distinct for each PageGrid instance in the
    // composition.
    val navigationLayoutKey = remember { Any() }
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The column count follows the width actually available to the grid.
        val density = LocalDensity.current
        // Rounding to whole pixels keeps the column arithmetic in integers.
        val availableWidthPx = with(density) { maxWidth.roundToPx() }
        val spacingPx = with(density) { spacing.roundToPx() }
        val minItemWidthPx = with(density) { minColumnWidth.roundToPx() }
        // The columns parameter is passed on as the upper bound for the count.
        val columnCount = computeColumnCount(
            availableWidthPx = availableWidthPx,
            spacingPx = spacingPx,
            maxColumnCount = columns,
            minItemWidthPx = minItemWidthPx,
        )
        // Width of one column once the gaps between columns are taken out.
        val columnWidth = with(density) {
            ((availableWidthPx - spacingPx * (columnCount - 1)) / columnCount).toDp()
        }
        CompositionLocalProvider(
            LocalNavigationLayout provides NavigationLayout(navigationLayoutKey, columnCount),
        ) {
            // Row wrapping at columnCount, with the same spacing on both axes, matches the gaps
            // taken out of the column width.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalArrangement = Arrangement.spacedBy(spacing),
                maxItemsInEachRow = columnCount,
            ) {
                // The content runs with this scope as its receiver, so the computed column width
                // is available to gridItem.
                PageGridScopeImpl(
                    scope = this,
                    columnWidth = columnWidth,
                ).content()
            }
        }
    }
}
