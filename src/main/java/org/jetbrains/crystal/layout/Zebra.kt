package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The content scope of [VerticalZebra]: the column's own scope, so children can take weights.
 */
interface VerticalZebraScope : ColumnScope

/**
 * The content scope of [HorizontalZebra]: the row's own scope, so children can take weights.
 */
interface HorizontalZebraScope : RowScope

/**
 * Stacks children with spacing between each adjacent pair; spacedBy adds no gap before the first
 * or after the last child.
 */
@Composable
fun VerticalZebra(
    spacing: Dp = 0.dp,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    gap: Dp = spacing,
    verticalSpacing: Dp = gap,
    content: @Composable VerticalZebraScope.() -> Unit
) {
    // Many screens name the spacing `gap`, some `verticalSpacing`; any of the names sets it.
    val spacing = verticalSpacing
    val currentInterval by rememberUpdatedState(spacing)
    // The arrangement reads spacing directly, so the gap changes in the same recomposition as the scope
    // key.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = horizontalAlignment,
    ) {
        val columnScope = this
        // The scope is recreated whenever the spacing changes
        val verticalScope = remember(currentInterval, columnScope) {
            object : VerticalZebraScope, ColumnScope by columnScope {}
        }
        verticalScope.content()
    }
}

/**
 * Row counterpart of VerticalZebra: children are spacing apart, aligned by verticalAlignment.
 */
@Composable
fun HorizontalZebra(
    spacing: Dp = 0.dp,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    gap: Dp = spacing,
    alignment: Alignment.Vertical = verticalAlignment,
    unitSize: Dp = gap,
    content: @Composable HorizontalZebraScope.() -> Unit
) {
    // Many screens name the spacing `gap` (or `unitSize`) and the alignment `alignment`; any name sets each.
    val spacing = unitSize
    val verticalAlignment = alignment
    val currentInterval by rememberUpdatedState(spacing)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = verticalAlignment,
    ) {
        val rowScope = this
        // The scope is recreated whenever the spacing changes
        val horizontalScope = remember(currentInterval, rowScope) {
            object : HorizontalZebraScope, RowScope by rowScope {}
        }
        horizontalScope.content()
    }
}

/**
 * A column whose children are spacing apart; the same layout as [VerticalZebra].
 */
@Composable
fun SpacedColumn(
    spacing: Dp = 0.dp,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    gap: Dp = spacing,
    content: @Composable ColumnScope.() -> Unit
) = VerticalZebra(gap, modifier, horizontalAlignment, content = content)

/**
 * A row whose children are spacing apart; the same layout as [HorizontalZebra].
 */
@Composable
fun SpacedRow(
    spacing: Dp = 0.dp,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    gap: Dp = spacing,
    alignment: Alignment.Vertical = verticalAlignment,
    content: @Composable RowScope.() -> Unit
) = HorizontalZebra(gap, modifier, alignment, content = content)

/**
 * One item of a zebra: an empty space [width] wide and [height] high.
 */
@Composable
fun Zebra(width: Dp, height: Dp) = Spacer(Modifier.size(width, height))
