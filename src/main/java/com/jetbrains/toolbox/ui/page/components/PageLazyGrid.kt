/*
 * Lays out page content as a lazy vertical grid inside a rounded, clipped island whose column
 * count adapts to the measured width. PageLazyGrid centres the content, then
 * ProvidePageLazyGridColumnCount measures the width left after padding and publishes a column
 * count through LocalPageLazyGridColumnCount. The grid reads that count as its fixed cell count,
 * and the navigation layout reads it too. The grid is wrapped in a scrollable container with a
 * scrollbar.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.navigation.LocalNavigationLayout
import com.jetbrains.toolbox.ui.navigation.NavigationLayout

import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.ThemeColor

/**
 * The default style supplies the values that PageLazyGrid and ProvidePageLazyGridColumnCount read
 * as parameter defaults.
 */
val LocalPageGridStyle = compositionLocalOf { PageGridStyle(3, 35.25.unit, 2.unit, PageChromeDefaults.contentPadding) }

/** Column count provided by [ProvidePageLazyGridColumnCount]; only available inside [PageLazyGrid]. */
val LocalPageLazyGridColumnCount = compositionLocalOf<Int> { error("LocalPageLazyGridColumnCount read outside PageLazyGrid") }

/**
 * Island host for a lazy grid.
 *
 * The column count is derived from the measured width ([ProvidePageLazyGridColumnCount]) and used
 * as a fixed cell count; the grid scrolls inside a [VerticalScrollable] with a scrollbar.
 */
@Composable
fun PageLazyGrid(
  modifier: Modifier = Modifier,
  background: ThemeColor? = LocalIslandColor.current,
  maxColumnCount: Int = LocalPageGridStyle.current.maxColumnCount,
  minItemWidth: Dp = LocalPageGridStyle.current.minItemWidth,
  spacing: Dp = LocalPageGridStyle.current.spacing,
  contentPadding: PaddingValues = LocalPageGridStyle.current.contentPadding,
  maxContentWidth: Dp = PageChromeDefaults.maxContentWidth,
  shape: RoundedCornerShape = PageChromeDefaults.shape,
  state: LazyGridState = rememberLazyGridState(),
  content: LazyGridScope.() -> Unit,
) {
  // Remembered so this grid's NavigationLayout keeps the same identity key across recompositions;
  // a fresh Any on each recomposition would look like a new layout every time.
  val navigationLayoutKey = remember { Any() }

  // The clip is applied before the caller's modifier, and a null background falls back to the
  // ambient island color.
  PageOuterIsland(Modifier.clip(shape).then(modifier), background ?: LocalIslandColor.current, shape) {
    // The lambda's contentPadding shadows the parameter, so the padding handed back by CenteredBox
    // is what the column calculation and the grid use below.
    CenteredBox(contentPadding, maxContentWidth) { contentPadding ->
      ProvidePageLazyGridColumnCount(minItemWidth, maxColumnCount, spacing, contentPadding) {
        // Navigation gets the same column count the grid uses, so both see the same number of
        // cells per row.
        CompositionLocalProvider(LocalNavigationLayout provides NavigationLayout(navigationLayoutKey, columns = LocalPageLazyGridColumnCount.current)) {
          // The scrollbar adapter is built from the grid's own state, so the scrollbar follows the
          // grid's scroll position.
          VerticalScrollable(rememberScrollbarAdapter(state), Modifier.fillMaxSize()) {
            LazyVerticalGrid(
              GridCells.Fixed(LocalPageLazyGridColumnCount.current),
              Modifier.fillMaxSize(),
              state,
              contentPadding,
              verticalArrangement = Arrangement.spacedBy(spacing),
              horizontalArrangement = Arrangement.spacedBy(spacing),
            ) {
              content()
            }
          }
        }
      }
    }
  }
}

/**
 * Provides [LocalPageLazyGridColumnCount], computed from the available width
 * (the maximum width minus the horizontal content padding).
 */
@Composable
fun ProvidePageLazyGridColumnCount(
  minItemWidth: Dp = LocalPageGridStyle.current.minItemWidth,
  maxColumnCount: Int = LocalPageGridStyle.current.maxColumnCount,
  spacing: Dp = LocalPageGridStyle.current.spacing,
  contentPadding: PaddingValues = LocalPageGridStyle.current.contentPadding,
  content: @Composable () -> Unit,
) {
  // maxWidth is the incoming maximum width constraint, so the column count is recomputed whenever
  // the available space changes.
  BoxWithConstraints(Modifier.fillMaxSize()) {
    val layoutDirection = LocalLayoutDirection.current
    // Start and end padding are resolved for the current layout direction, so right-to-left
    // layouts subtract the correct sides.
    val availableWidth = maxWidth - contentPadding.calculateStartPadding(layoutDirection) - contentPadding.calculateEndPadding(layoutDirection)
    val density = LocalDensity.current
    val columnCount = with(density) {
      // Spacing is added to the width because n columns need only n-1 gaps. For example, 800px
      // wide with 16px spacing and a 200px minimum gives 816/216 = 3 columns. A 100px width gives
      // 0, which is raised to 1. A maxColumnCount below 1 makes coerceIn throw.
      computeColumnCount(
        availableWidthPx = availableWidth.roundToPx(),
        spacingPx = spacing.roundToPx(),
        maxColumnCount = maxColumnCount,
        minItemWidthPx = minItemWidth.roundToPx(),
      )
    }

    CompositionLocalProvider(LocalPageLazyGridColumnCount provides columnCount) {
      content()
    }
  }
}

fun LazyGridScope.fullSpanItem(key: Any? = null, contentType: Any? = null, content: @Composable LazyGridItemScope.() -> Unit) {
  // maxLineSpan makes the item cover the whole row whatever the current column count is.
  item(key = key, span = { GridItemSpan(maxLineSpan) }, contentType = contentType, content = content)
}

/** Number of columns of at least [minItemWidthPx] that fit, kept between 1 and [maxColumnCount]. */
fun computeColumnCount(
  availableWidthPx: Int,
  spacingPx: Int,
  maxColumnCount: Int,
  minItemWidthPx: Int,
): Int = ((availableWidthPx + spacingPx) / (minItemWidthPx + spacingPx)).coerceIn(1, maxColumnCount)
