/*
 * Lays out caller-supplied tabs in a spaced row that scrolls horizontally, clipped to rounded
 * corners with fading edges. A snapshot flow watches the scroll position and updates two
 * remembered flags; those flags decide which edges fade. Mouse-wheel events become horizontal
 * scrolls, launched on a remembered coroutine scope.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.horizontalFadingEdge
import org.jetbrains.crystal.layout.SpacedRow
import kotlin.math.abs

/**
 * Renders a horizontally scrollable row of tabs with rounded corners and faded edges.
 */
@Composable
fun TabRow(
  modifier: Modifier = Modifier,
  scrollState: ScrollState = rememberScrollState(),
  tabs: @Composable RowScope.() -> Unit,
) {
  val coroutineScope = rememberCoroutineScope()

  var isScrollAtStart by remember { mutableStateOf(true) }
  var isScrollAtEnd by remember { mutableStateOf(false) }

  // Update the start/end flags only when they actually change
  LaunchedEffect(scrollState) {
    // Reading maxValue too means growing or shrinking content re-evaluates the flags; when nothing
    // overflows, maxValue is 0, so both flags become true and no edge fades.
    snapshotFlow { scrollState.value to scrollState.maxValue }
      .map { (value, maxValue) -> (value == 0) to (value >= maxValue) }
      .distinctUntilChanged()
      .collect { (isAtStart, isAtEnd) ->
        isScrollAtStart = isAtStart
        isScrollAtEnd = isAtEnd
      }
  }


  // A fade is drawn whenever content is hidden on at least one side.
  val shouldDrawBlinder = !isScrollAtStart || !isScrollAtEnd
  val blinderStart = if (isScrollAtStart) 0.dp else TabRowBlinkerWidth
  val blinderEnd = if (isScrollAtEnd) 0.dp else TabRowBlinkerWidth

  // Clip and fade come before horizontalScroll, so they stay fixed to the visible area instead of
  // moving with the content.
  val selectableGroup = modifier.selectableGroup()
    .clip(RoundedCornerShape(tabCornerRadius))
    .horizontalFadingEdge(blinderStart, blinderEnd, shouldDrawBlinder)
    .horizontalScroll(scrollState).onPointerEvent(eventType = PointerEventType.Scroll) {
      val firstPointer = it.changes.firstOrNull() ?: return@onPointerEvent
      val xDelta = firstPointer.scrollDelta.x
      val yDelta = firstPointer.scrollDelta.y
      // The larger axis wins: a plain vertical wheel step of x=0, y=3 scrolls 3 px sideways; ties
      // pick x.
      val delta = if (abs(xDelta) >= abs(yDelta)) xDelta else yDelta
      // scrollBy suspends, so it runs on the composition's scope rather than in the event handler.
      coroutineScope.launch {
        scrollState.scrollBy(delta)
      }
      // Consuming the change keeps enclosing scrollables from also handling this wheel event.
      firstPointer.consume()
    }

  SpacedRow(
    spacing = TabRowGap,
    modifier = selectableGroup,
    content = tabs
  )
}

val TabRowGap = 0.5.unit
/**
 * Width of the fade on each side that still has hidden content.
 */
private val TabRowBlinkerWidth = 4.unit
