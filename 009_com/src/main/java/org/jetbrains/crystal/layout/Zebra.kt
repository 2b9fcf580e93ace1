package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Stacks children with interval between each adjacent pair; spacedBy adds no gap before the first
 * or after the last child.
 */
@Composable
fun VerticalZebra(
    interval: Dp,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable VerticalZebraScope.() -> Unit
) {
    val currentInterval by rememberUpdatedState(interval)
    // The scope is recreated whenever the interval changes
    val verticalScope = remember(currentInterval) {
        object : VerticalZebraScope {}
    }
    // Spacing uses interval directly, so the gap changes in the same recomposition as the scope
    // key.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(interval),
        horizontalAlignment = horizontalAlignment,
    ) {
        verticalScope.content()
    }
}

/**
 * Row counterpart of VerticalZebra: children are interval apart, aligned by verticalAlignment.
 */
@Composable
fun HorizontalZebra(
    interval: Dp,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable HorizontalZebraScope.() -> Unit
) {
    val currentInterval by rememberUpdatedState(interval)
    // The scope is recreated whenever the interval changes
    val horizontalScope = remember(currentInterval) {
        object : HorizontalZebraScope {}
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(interval),
        verticalAlignment = verticalAlignment,
    ) {
        horizontalScope.content()
    }
}
