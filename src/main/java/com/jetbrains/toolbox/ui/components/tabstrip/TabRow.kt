/*
 * Lays out a horizontally scrollable strip of tabs and tracks whether the scroll position sits at
 * either end. A LaunchedEffect coroutine turns the scroll value and its maximum into a start/end
 * flag pair and stores it in two state holders. Recomposition reads those flags to choose the edge
 * widths and the overflow flag passed to horizontalFadingEdge. Wheel events scroll the same
 * ScrollState along whichever axis moved most.
 */
package com.jetbrains.toolbox.ui.components.tabstrip

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.horizontalFadingEdge
import org.jetbrains.crystal.layout.SpacedRow
import kotlin.math.abs

val TabRowGap: Dp = 0.5.unit

/**
 * Used at an edge only while content lies beyond that edge; otherwise that edge gets 0.dp.
 */
private val TabRowBlinkerWidth: Dp = 4.unit

@Composable
fun TabRow(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    tabs: @Composable (RowScope.() -> Unit),
) {
    val coroutineScope = rememberCoroutineScope()
    val isScrollAtStart = remember { mutableStateOf(true) }
    // Starts as not-at-end until the flow's first emission replaces both flags with measured
    // values.
    val isScrollAtEnd = remember { mutableStateOf(false) }

    // Keyed on scrollState, so passing a different state cancels this collector and starts a new
    // one.
    LaunchedEffect(scrollState) {
        // For example, value 0 with max 0 gives (true, true), so there is no overflow; value 10
        // with max 40 gives (false, false), so both edges get 4.unit.
        val upstream = snapshotFlow { scrollState.value to scrollState.maxValue }
            .map { (value, max) -> (value == 0) to (value >= max) }
            .distinctUntilChanged()
        upstream.collect(FlowCollector<Pair<Boolean, Boolean>> { (atStart, atEnd) ->
            isScrollAtStart.value = atStart
            isScrollAtEnd.value = atEnd
        })
    }

    val modifier = modifier
        .selectableGroup()
        .clip(RoundedCornerShape(TabCornerRadius))
    val hasOverflow = !isScrollAtStart.value || !isScrollAtEnd.value
    val startBlinker = if (isScrollAtStart.value) 0.dp else TabRowBlinkerWidth
    val endBlinker = if (isScrollAtEnd.value) 0.dp else TabRowBlinkerWidth

    SpacedRow(
        TabRowGap,
        modifier
            .horizontalFadingEdge(startBlinker, endBlinker, hasOverflow)
            .horizontalScroll(scrollState)
            .onPointerEvent(PointerEventType.Scroll) { pointerEvent ->
                val first = pointerEvent.changes.firstOrNull() ?: return@onPointerEvent
                // Scroll along whichever axis the wheel moved more
                val delta = first.scrollDelta.let { scrollDelta ->
                    if (abs(scrollDelta.x) >= abs(scrollDelta.y)) scrollDelta.x else scrollDelta.y
                }
                // scrollBy suspends, so it runs in the composition's coroutine scope.
                coroutineScope.launch { scrollState.scrollBy(delta) }
                // Consuming the change keeps other handlers from scrolling on the same wheel
                // event.
                first.consume()
            },
    ) {
        tabs()
    }
}
