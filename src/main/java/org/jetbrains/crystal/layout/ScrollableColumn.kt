/*
 * Builds a column that scrolls vertically with a scrollbar and tells its descendants about the
 * scroll. When scrolling is on, ScrollableColumn keeps a scroll context plus the outer and
 * viewport rectangles, updates them after each layout, and passes them down through modifier and
 * composition locals. VerticalScrollable draws the content with a scrollbar on top of it, shown
 * always or only while hovered. When scrolling is off, a plain padded column is drawn and none of
 * these values are provided.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.modifierLocalOf
import androidx.compose.ui.modifier.modifierLocalProvider
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.toSize
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit

/**
 * Modifier local for the scroll context; modifiers outside a scrolling ScrollableColumn read null.
 */
val ModifierLocalScrollableContext = modifierLocalOf<ScrollableContext?> { null }
/**
 * The ScrollState of the nearest scrolling ScrollableColumn, or null when there is none.
 */
val LocalVerticalScrollableState = compositionLocalOf<ScrollState?> { null }
/**
 * Root-coordinate bounds of the whole scrollable area, including the scrollbar and padding, or
 * Rect.Zero outside one.
 */
val LocalVerticalScrollableRect = compositionLocalOf { Rect.Zero }
/**
 * The viewport the content scrolls in (inside the content padding), in root coordinates. Stays
 * Rect.Zero outside a scrolling ScrollableColumn and until the first layout pass has measured it.
 */
val LocalVerticalScrollableContentRect = compositionLocalOf { Rect.Zero }

/**
 * One unit of padding on every side, used when the caller passes no content padding.
 */
val DefaultScrollablePadding = PaddingValues(horizontal = 1.unit, vertical = 1.unit)

/**
 * Opt-in is needed because VerticalScrollable is marked experimental.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ScrollableColumn(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultScrollablePadding,
    innerModifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    scrollbarPadding: PaddingValues = DefaultScrollbarPadding,
    scrollState: ScrollState = rememberScrollState(),
    scrollingEnabled: Boolean = true,
    scrollbarAlwaysVisible: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    if (scrollingEnabled) {
        // Keyed on scrollState, so passing a new state builds a fresh context whose size and
        // position stay empty until the next layout.
        val context = remember(scrollState) {
            ScrollableContextImpl(
                size = Size.Zero,
                positionInWindow = Offset.Unspecified,
                scrollState = scrollState
            )
        }
        // State is written during layout and read in composition, so the first composition sees
        // Rect.Zero and correct values arrive after one recomposition.
        var rect by remember { mutableStateOf(Rect.Zero) }
        var contentRect by remember { mutableStateOf(Rect.Zero) }

        VerticalScrollable(
            scrollbarAdapter = rememberScrollbarAdapter(scrollState),
            modifier = modifier
                .onGloballyPositioned {
                    // The bounds are clipped by ancestors, so a partly hidden area reports only
                    // its visible part.
                    rect = it.boundsInRoot()
                    context.size = it.size.toSize()
                    context.positionInWindow = it.positionInWindow()
                }
                .modifierLocalProvider(ModifierLocalScrollableContext) { context },
            scrollbarPadding = scrollbarPadding,
            scrollbarAlwaysVisible = scrollbarAlwaysVisible,
        ) {
            // innerModifier is applied outside the padding, so the padding stays fixed while the
            // content scrolls inside it.
            Column(
                modifier = innerModifier
                    .padding(contentPadding)
                    // Placed before verticalScroll, so it measures the viewport, not the content.
                    .onGloballyPositioned { contentRect = it.boundsInRoot() }
                    .verticalScroll(scrollState),
                verticalArrangement = verticalArrangement,
                horizontalAlignment = Alignment.Start,
            ) {
                // The values are provided inside the Column, so only the caller's content sees
                // them. content() still runs with the Column's receiver.
                CompositionLocalProvider(
                    LocalVerticalScrollableState provides scrollState,
                    LocalVerticalScrollableRect provides rect,
                    LocalVerticalScrollableContentRect provides contentRect
                ) {
                    content()
                }
            }
        }
    } else {
        // There is no scroll, scrollbar or locals here, so content taller than the space left
        // after padding is cut off. innerModifier and the scrollbar options have no effect in this
        // branch.
        Column(
            modifier = modifier.padding(contentPadding).fillMaxSize(),
            verticalArrangement = verticalArrangement,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

/**
 * Vertical scrollable area, wrapping content with vertical scrollbar
 * Should be used inside something that has finite sizes, e.g. Column or Row
 */
@ExperimentalFoundationApi
@Composable
fun VerticalScrollable(
    scrollbarAdapter: androidx.compose.foundation.v2.ScrollbarAdapter,
    modifier: Modifier = Modifier,
    scrollbarPadding: PaddingValues = DefaultScrollbarPadding,
    scrollbarAlwaysVisible: Boolean = false,
    content: @Composable () -> Unit,
) {
    // true while the scrollbar is shown: always, or while the mouse is hovered over the component
    val scrollbarVisibleState = remember(scrollbarAlwaysVisible) { mutableStateOf(scrollbarAlwaysVisible) }
    // The hover callbacks are remembered so the same lambda instances are kept across
    // recompositions. The hover modifier goes before the caller's modifier.
    Box(
        modifier = (if (scrollbarAlwaysVisible) {
            Modifier
        } else Modifier.hoverable(
            remember(scrollbarVisibleState) { { scrollbarVisibleState.value = true } },
            remember(scrollbarVisibleState) { { scrollbarVisibleState.value = false } }
        ))
            .then(modifier),
        contentAlignment = Alignment.TopStart
    ) {
        content()
        // The scrollbar is placed after the content, so it is drawn over the top-end corner of the
        // content.
        VerticalScrollbar(
            scrollbarVisibleState.value,
            scrollbarAdapter,
            Modifier.align(Alignment.TopEnd),
            paddings = scrollbarPadding
        )
    }
}
