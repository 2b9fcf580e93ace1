/*
 * Builds a vertically scrolling column with a scrollbar that shows only while hovered, plus
 * optional top and bottom blinker slots sized from the vertical paddings. ScrollableColumn keeps
 * one context per scroll state, refreshes its size, window position and root bounds on each
 * positioning pass, and exposes it to descendant modifiers through a modifier local. It hands the
 * frame to VerticalScrollable and gives content the scroll state and root rect through composition
 * locals.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.modifierLocalOf
import androidx.compose.ui.modifier.modifierLocalProvider
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit

@Composable
fun ScrollableColumn(
    modifier: Modifier = Modifier,
    paddings: PaddingValues = PaddingValues(horizontal = 0.unit, vertical = DEFAULT_BLINKER_SIZE),
    topBlinker: @Composable BoxScope.(Dp) -> Unit = {},
    bottomBlinker: @Composable BoxScope.(Dp) -> Unit = {},
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed on scrollState, so a new state gets a fresh context that holds zero size and an
    // unspecified position until the first positioning callback runs.
    remember(scrollState) { ScrollableContextImpl(IntSize.Zero, Offset.Unspecified, scrollState) }.let {
        // Held as State so that each new boundsInRoot recomposes readers of
        // LocalVerticalScrollableRect; it stays Rect.Zero before the first layout.
        val rectState = remember { mutableStateOf(Rect.Zero) }
        VerticalScrollable(
            scrollbarAdapter = rememberScrollbarAdapter(scrollState),
            modifier = modifier.onGloballyPositioned { coordinates ->
                rectState.value = coordinates.boundsInRoot()
                // These writes change the shared context in place, so readers see the values from
                // the latest positioning pass.
                it.size = coordinates.size
                it.positionInWindow = coordinates.positionInWindow()
            }.modifierLocalProvider(ModifierLocalScrollableContext) { it },
            paddings = paddings,
            topBlinker = topBlinker,
            bottomBlinker = bottomBlinker,
        ) {
            // The same paddings go inside the scroll, so by default DEFAULT_BLINKER_SIZE of space
            // at each end matches the Dp passed to each blinker.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(paddings),
            ) {
                // Provided inside the scrolled Column, so only content sees these values.
                CompositionLocalProvider(
                    LocalVerticalScrollableState provides scrollState,
                    LocalVerticalScrollableRect provides rectState.value
                ) {
                    content()
                }
            }
        }
    }
}

@Composable
fun VerticalScrollable(
    scrollbarAdapter: ScrollbarAdapter,
    modifier: Modifier = Modifier,
    paddings: PaddingValues = PaddingValues(horizontal = 0.unit, vertical = DEFAULT_BLINKER_SIZE),
    topBlinker: @Composable BoxScope.(Dp) -> Unit = {},
    bottomBlinker: @Composable BoxScope.(Dp) -> Unit = {},
    scrollbarPaddings: PaddingValues? = DefaultScrollbarPaddings,
    content: @Composable () -> Unit,
) {
    val visibleScrollbarState: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Remembered so that hoverable gets the same lambda instances on every recomposition.
    val onEnter = remember(visibleScrollbarState) { { visibleScrollbarState.value = true } }
    val onExit = remember(visibleScrollbarState) { { visibleScrollbarState.value = false } }
    Box(
        modifier.hoverable(onEnter, onExit),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws later children on top, so content covers topBlinker, while the scrollbar and
        // bottomBlinker draw over content.
        topBlinker(paddings.calculateTopPadding())
        content()
        VerticalScrollbar(
            visibleScrollbarState.value,
            scrollbarAdapter,
            Modifier.align(Alignment.TopEnd),
            paddings = scrollbarPaddings
        )
        bottomBlinker(paddings.calculateBottomPadding())
    }
}

/**
 * Null outside any ScrollableColumn.
 */
val LocalVerticalScrollableState = compositionLocalOf<ScrollState?> { null }

val LocalVerticalScrollableRect = compositionLocalOf { Rect.Zero }

val ModifierLocalScrollableContext = modifierLocalOf<ScrollableContext?> { null }
