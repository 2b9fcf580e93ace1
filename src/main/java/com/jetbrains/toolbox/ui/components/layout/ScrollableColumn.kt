/*
 * Forwards two scrollable layouts to their counterparts in the crystal layout library while
 * keeping this package's parameter lists. Each composable hands its modifier, content and scroll
 * plumbing straight to the crystal call. Neither keeps state of its own beyond the scroll state it
 * remembers or receives.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.DefaultScrollbarPaddings as defaultScrollbarPaddings

/**
 * By default the scroll position comes from rememberScrollState, so it survives recomposition.
 * Passing a shared ScrollState lets callers read or drive the offset. The default paddings are
 * zero horizontally and DEFAULT_BLINKER_SIZE at top and bottom, and they are applied as content
 * padding.
 */
@Composable
fun ScrollableColumn(
    modifier: Modifier = Modifier,
    paddings: PaddingValues = PaddingValues(0.unit, DEFAULT_BLINKER_SIZE),
    topBlinker: @Composable BoxScope.(blinkerThickness: Dp) -> Unit = {},
    bottomBlinker: @Composable BoxScope.(blinkerThickness: Dp) -> Unit = {},
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit
) {
    // The crystal column draws no blinkers.
    org.jetbrains.crystal.layout.ScrollableColumn(modifier, contentPadding = paddings, scrollState = scrollState, content = content)
}

/**
 * The caller supplies the ScrollbarAdapter that links the scrollbar to the scrolled content.
 * scrollbarPaddings defaults to the crystal default paddings.
 */
@Composable
fun VerticalScrollable(
    scrollbarAdapter: ScrollbarAdapter,
    modifier: Modifier = Modifier,
    paddings: PaddingValues = PaddingValues(0.unit, DEFAULT_BLINKER_SIZE),
    topBlinker: @Composable BoxScope.(blinkerThickness: Dp) -> Unit = {},
    bottomBlinker: @Composable BoxScope.(blinkerThickness: Dp) -> Unit = {},
    scrollbarPaddings: PaddingValues = defaultScrollbarPaddings,
    content: @Composable () -> Unit
) {
    // The crystal scrollable draws no blinkers and pads only its scrollbar.
    org.jetbrains.crystal.layout.VerticalScrollable(scrollbarAdapter, modifier, scrollbarPadding = scrollbarPaddings, content = content)
}
