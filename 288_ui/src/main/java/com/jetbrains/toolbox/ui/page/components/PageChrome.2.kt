package com.jetbrains.toolbox.ui.page.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import kotlin.ranges.coerceAtLeast
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Null means the room is unknown. Outside `ProvidePageEmptyRoom` the default is null, so
 * `PageEmptyState` renders nothing there.
 */
private val LocalPageEmptyRoom = compositionLocalOf<Dp?> { null }

/** Spacing between lazy list items. */
internal val LazyListSpacing: Dp = 1.unit

private val EmptyStateGap: Dp = 2.unit

private val EmptyTextWidth: Dp = 30.unit

/**
 * Room left for an empty state after the content padding and, when present,
 * the section header plus its spacing.
 */
internal fun Density.pageEmptyRoom(
  viewport: Dp,
  contentPadding: PaddingValues,
  spacing: Dp,
  headerHeightPx: Int,
  hasHeader: Boolean,
): Dp = (
  viewport - contentPadding.calculateTopPadding() - contentPadding.calculateBottomPadding() -
    if (hasHeader) spacing + headerHeightPx.toDp() else 0.dp
  ).coerceAtLeast(0.dp)

/**
 * Provides the exact empty-state room to immediate children. When `hasHeader`
 * is true and the header has not yet been measured, the room is unknown
 * instead of defaulted to zero.
 */
@Composable
internal fun ProvidePageEmptyRoom(
  contentPadding: PaddingValues,
  spacing: Dp,
  hasHeader: Boolean,
  content: @Composable (headerModifier: Modifier) -> Unit,
) {
  BoxWithConstraints(Modifier.fillMaxSize()) {
    val viewport = maxHeight
    // This starts at zero until the first `onSizeChanged` callback.
    var headerHeightPx by remember { mutableStateOf(0) }
    // Example: a viewport of 600dp with 16dp top and bottom padding, 8dp spacing and a 40px header
    // at density 2 (20dp) leaves 600 - 32 - 8 - 20 = 540dp. Padding larger than the viewport
    // yields zero.
    val room = with(LocalDensity.current) {
      when {
        // A header that has not reported a size yet makes the room unknown rather than the full
        // viewport. This avoids a first frame in which the empty state is too tall. A header
        // measured at zero height also keeps the room unknown.
        hasHeader && headerHeightPx <= 0 -> null // header not yet measured
        else -> pageEmptyRoom(viewport, contentPadding, spacing, headerHeightPx, hasHeader)
      }
    }
    CompositionLocalProvider(LocalPageEmptyRoom provides room) {
      // The caller must put this modifier on its header. When `hasHeader` is true and the modifier
      // is never attached, the room stays null and `PageEmptyState` never renders. Each size
      // change writes state, which recomputes the room.
      content(Modifier.onSizeChanged { headerHeightPx = it.height })
    }
  }
}

/**
 * Empty, loading, and custom states: [icon], then [text], then [action] when set.
 * Renders nothing while the available room is unknown.
 */
@Composable
fun PageEmptyState(
  text: String,
  modifier: Modifier = Modifier,
  icon: (@Composable () -> Unit)? = null,
  action: (@Composable () -> Unit)? = null,
) {
  // The early return draws nothing and reserves no height until the room is known.
  val room = LocalPageEmptyRoom.current ?: return
  // The minimum height makes the state fill the remaining viewport so it appears centred. Content
  // taller than the room still grows past it.
  Box(modifier.fillMaxWidth().heightIn(min = room), contentAlignment = Alignment.Center) {
    Column(
      verticalArrangement = Arrangement.spacedBy(EmptyStateGap),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      icon?.invoke()
      Text(
        text,
        modifier = Modifier.width(EmptyTextWidth),
        color = CrystalPalette.General.secondaryText.current, textAlign = TextAlign.Center,
      )
      action?.invoke()
    }
  }
}

/**
 * Fills the page slot with one island wrapping [content].
 * Use [PageContentStack] for the caller-owned inner list; this primitive assembles
 * the shell and does not impose its inner gap or scroll mode.
 *
 * @param shape Defaults to [PageChromeDefaults.shape].
 */
@Composable
fun PageOuterIsland(
  modifier: Modifier = Modifier,
  background: ThemeColor = LocalIslandColor.current,
  shape: RoundedCornerShape = PageChromeDefaults.shape,
  content: @Composable () -> Unit,
) {
  // The island itself has zero padding; the content sets its own insets.
  CompositionLocalProvider(LocalIslandColor provides background) {
    // The island adds no padding, so callers set insets through their own content padding.
    Island(
      modifier = modifier.fillMaxSize(),
      padding = PaddingValues(),
      shape = shape,
    ) {
      content()
    }
  }
}

/** Vertical stack of page content separated by [gap]. */
@Composable
fun PageContentStack(
  modifier: Modifier = Modifier,
  gap: Dp = PageChromeDefaults.contentGap,
  content: @Composable ColumnScope.() -> Unit,
) = SpacedColumn(gap = gap, modifier = modifier, content = content)

/** Footer shape: island-rounded top corners, square bottom corners. */
internal val FooterSeamShape = RoundedCornerShape(
  islandCornerRadius, islandCornerRadius, 0.unit, 0.unit,
)

/** Bottom padding around a footer separator. */
internal val FooterSeparatorPadding = PaddingValues(bottom = 2.unit)

/** Footer slides in from below its full height while expanding and fading in. */
internal val FooterEnterTransition: EnterTransition =
  slideInVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
    expandVertically(fastTween(easing = FastOutLinearInEasing)) +
    fadeIn(fastTween(easing = FastOutLinearInEasing))

/** Footer slides out downward by its full height while shrinking and fading out. */
internal val FooterExitTransition: ExitTransition =
  slideOutVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
    shrinkVertically(fastTween(easing = FastOutLinearInEasing)) +
    fadeOut(fastTween(easing = FastOutLinearInEasing))

/**
 * Horizontal inset that centres a [maxContentWidth] column within
 * [availableWidth]; zero when [maxContentWidth] is unspecified.
 */
fun horizontalCenteringInset(availableWidth: Dp, maxContentWidth: Dp): Dp =
  if (maxContentWidth.value.isNaN()) 0.dp
  else ((availableWidth - maxContentWidth) / 2f).coerceAtLeast(0.dp)

/**
 * Top and bottom are kept. The same inset is added to both start and end, resolved for the given
 * layout direction.
 */
fun PaddingValues.plusHorizontal(inset: Dp, layoutDirection: LayoutDirection): PaddingValues =
  PaddingValues(
    start = calculateStartPadding(layoutDirection) + inset,
    top = calculateTopPadding(),
    end = calculateEndPadding(layoutDirection) + inset,
    bottom = calculateBottomPadding(),
  )

/**
 * Passes [content] the [initialPadding] widened horizontally so that a column
 * of at most [maxContentWidth] is centred.
 */
@Composable
fun CenteredBox(
  initialPadding: PaddingValues = PageChromeDefaults.contentPadding,
  maxContentWidth: Dp = PageChromeDefaults.maxContentWidth,
  content: @Composable (PaddingValues) -> Unit,
) {
  BoxWithConstraints(
    modifier = Modifier.fillMaxSize(),
  ) {
    val direction = LocalLayoutDirection.current
    val horizontalPadding = initialPadding.calculateStartPadding(direction) + initialPadding.calculateEndPadding(direction)
    val available = maxWidth - horizontalPadding
    // Example: a maxWidth of 1000dp with 24dp of padding on each side leaves 952dp. A 600dp
    // maximum gives (952 - 600) / 2 = 176dp per side, for a final 200dp start and end. When the
    // available width is below the maximum, the inset is zero.
    val remaining = horizontalCenteringInset(available, maxContentWidth)
    content(initialPadding.plusHorizontal(inset = remaining, layoutDirection = direction))
  }
}
