package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.unit.Dp

/**
 * Implementation of [PageGridScope], backed by Compose's [FlowRowScope].
 *
 * Each modifier is explicit forwarding to [scope] — there is no `by` delegation. [columnWidth] is the
 * uniform width applied to every [gridItem].
 *
 * @param scope the underlying [FlowRowScope] doing the actual measurement.
 */
internal data class PageGridScopeImpl(
  private val scope: FlowRowScope,
  private val columnWidth: Dp,
) : PageGridScope {

  /**
   * fillMaxRowHeight here is this class's override, so every grid item gets the same columnWidth
   * and stretches to the tallest cell in its row through the FlowRowScope forwarding.
   */
  override fun Modifier.gridItem(): Modifier = width(columnWidth).fillMaxRowHeight()

  override fun Modifier.fillMaxRowHeight(fraction: Float): Modifier = with(scope) {
    // The label picks the outer Modifier receiver. Inside with(scope), the call binds to
    // FlowRowScope's extension rather than recursing into this override.
    this@fillMaxRowHeight.fillMaxRowHeight(fraction)
  }

  override fun Modifier.weight(weight: Float, fill: Boolean): Modifier = with(scope) {
    this@weight.weight(weight, fill)
  }

  override fun Modifier.align(alignment: Alignment.Vertical): Modifier = with(scope) {
    this@align.align(alignment)
  }

  override fun Modifier.alignByBaseline(): Modifier = with(scope) {
    this@alignByBaseline.alignByBaseline()
  }

  override fun Modifier.alignBy(alignmentLine: HorizontalAlignmentLine): Modifier = with(scope) {
    this@alignBy.alignBy(alignmentLine)
  }

  override fun Modifier.alignBy(alignmentLineBlock: (Measured) -> Int): Modifier = with(scope) {
    this@alignBy.alignBy(alignmentLineBlock)
  }
}
