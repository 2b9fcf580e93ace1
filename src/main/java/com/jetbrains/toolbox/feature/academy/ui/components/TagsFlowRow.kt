/*
 * Lays out clickable tag chips either as a wrapping flow capped at maxLines or, when the tags
 * would not fit in that many lines, as one horizontally scrollable row with faded edges.
 * TagsFlowRow estimates each chip's pixel width from its measured label plus chip padding, then
 * simulates line filling against the available width to choose the layout. Both layouts wrap every
 * tag in the same Chip with chipContent and the click callback.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.academy.ui.data.Tag

import kotlin.math.max

import org.jetbrains.crystal.decorations.horizontalFadingEdge

@Composable
internal fun TagsFlowRow(
  tags: List<Tag>,
  horizontalGap: Dp,
  verticalGap: Dp,
  maxLines: Int,
  modifier: Modifier = Modifier,
  padding: PaddingValues = PaddingValues(0.unit),
  onChipClick: (Tag) -> Unit,
  chipContent: @Composable (Tag) -> Unit
) {
  val density = LocalDensity.current
  val ltr = LocalLayoutDirection.current
  val textMeasurer = rememberTextMeasurer()
  val tagPadding = LocalChipStyle.current.padding
  val textStyle = LocalChipStyle.current.contentStyle()

  // We measure the widths of the chips to reason about the possibility to fit the layout in maxLines constraint
  val labelTextPaddings = with(density) { tagPadding.sumOfHorizontalPaddings(ltr).roundToPx() }
  val minChipWidth = with(density) { ButtonDefaults.MinWidth.roundToPx() }
  // Estimated chip width in px: a 30px label with 24px of padding gives 54, raised to minChipWidth
  // if that is larger.
  val childrenWidths = tags.map { tag ->
    val textWidth = textMeasurer.measure(tag.value, textStyle).size.width
    max(minChipWidth, textWidth + labelTextPaddings)
  }
  val horizontalPaddingPx = with(density) { padding.sumOfHorizontalPaddings(ltr).roundToPx() }
  val hGapPx = with(density) { horizontalGap.roundToPx() }

  BoxWithConstraints(modifier = modifier) {
    // The flow is padded by padding, so its content gets the width minus the horizontal padding,
    // clamped so a narrow container gives 0 rather than a negative width.
    val containerContentWidth = (constraints.maxWidth - horizontalPaddingPx).coerceAtLeast(0)

    // FlowRow with maxLines leaves out items past the last allowed line, so it is used only when
    // the estimate says every tag fits; otherwise all tags go in a scrollable row.
    if (childrenWidths.fitsInMaxLines(hGapPx, containerContentWidth, maxLines)) {
      FlowRow(
        modifier = Modifier.fillMaxWidth().padding(padding),
        horizontalArrangement = Arrangement.spacedBy(horizontalGap),
        verticalArrangement = Arrangement.spacedBy(verticalGap),
        itemVerticalAlignment = Alignment.CenterVertically,
        maxLines = maxLines
      ) {
        tags.forEach { tag ->
          Chip(onClick = { onChipClick(tag) }) {
            chipContent(tag)
          }
        }
      }
    }
    else {
      // Wrap it into a row but scrollable
      HorizontalScrollRow(horizontalGap, modifier = Modifier.fillMaxWidth(), contentPadding = padding) {
        tags.forEach { tag ->
          Chip(onClick = { onChipClick(tag) }) {
            chipContent(tag)
          }
        }
      }
    }
  }
}

/**
 * Start and end are resolved for the given direction, so the total is the same in LTR and RTL.
 */
private fun PaddingValues.sumOfHorizontalPaddings(layoutDirection: LayoutDirection): Dp {
  val start = calculateStartPadding(layoutDirection)
  val end = calculateEndPadding(layoutDirection)
  return start + end
}

@Composable
fun HorizontalScrollRow(
  gap: Dp,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(0.unit),
  content: @Composable () -> Unit
) {
  val layoutDirection = LocalLayoutDirection.current
  // Fade lengths equal the start and end content padding, so each fade spans the padding area at
  // that edge.
  val startFade = contentPadding.calculateStartPadding(layoutDirection)
  val endFade = contentPadding.calculateEndPadding(layoutDirection)
  val scrollState = rememberScrollState()

  // Modifier order matters: the fade is applied outside the scroll, so it stays at the viewport
  // edges, while the padding is inside the scroll and moves with the content.
  Row(
    modifier = modifier
      .horizontalFadingEdge(leadingFade = startFade, trailingFade = endFade)
      .horizontalScroll(scrollState)
      .padding(contentPadding),
    horizontalArrangement = Arrangement.spacedBy(gap),
    verticalAlignment = Alignment.CenterVertically,
    content = { content() }
  )
}

private fun List<Int>.fitsInMaxLines(hGap: Int, parentWidth: Int, maxLines: Int): Boolean {
  if (isEmpty()) return true
  val firstItemWidth = this[0]
  if (firstItemWidth > parentWidth) return false
  var currentLine = 1
  var widthAcc = firstItemWidth
  for (i in 1 until this.size) {
    val nextItemWidth = this[i]
    if (nextItemWidth > parentWidth) return false
    if (widthAcc + hGap + nextItemWidth <= parentWidth) {
      widthAcc = widthAcc + hGap + nextItemWidth
    }
    else {
      currentLine++
      widthAcc = nextItemWidth
    }
  }
  return currentLine <= maxLines
}
