package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter as rememberScrollbarAdapter2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.components.Separator
import com.jetbrains.toolbox.ui.navigation.LocalFocusNavigation
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.layout.LocalVerticalScrollableContentRect
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.SpacedColumn

/**
 * Page-sized content surfaces: an outer island with a centered, width-capped body and an optional
 * header that reports when it has scrolled out of view. Three variants:
 *
 *  - [Scrollable]: a scrolling column with the header above the content and an optional animated footer.
 *  - [LazyList]: a [LazyColumn] with the header as its first item.
 *  - [LazyGrid]: a [PageLazyGrid] with the header as a full-span first item.
 */
object PageChrome {

    /**
     * Scrollable variant: header (if any) above [content] in a vertically scrolling column, and a
     * footer (if any) below the scroll body that fades in and out.
     *
     * @param fillViewportHeight When `true`, the content stack is given a minimum height equal to
     *   the current viewport height (read from [LocalVerticalScrollableContentRect]).
     *
     * @param maxContentWidth Maximum width of the centered content.
     */
    @Composable
    fun Scrollable(
        modifier: Modifier = Modifier,
        header: (@Composable () -> Unit)? = null,
        background: ThemeColor = LocalIslandColor.current,
        padding: PaddingValues = PageChromeDefaults.contentPadding,
        contentGap: Dp = PageChromeDefaults.contentGap,
        fillViewportHeight: Boolean = false,
        maxContentWidth: Dp = PageChromeDefaults.maxContentWidth,
        footer: (@Composable () -> Unit)? = null,
        onFooterToggle: ((Boolean) -> Unit)? = null,
        navigation: PageNavigation? = null,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        val scrollState = rememberScrollState()

        // The header counts as hidden as soon as the column is scrolled at all.
        if (header != null) {
            // derivedStateOf makes readers recompose only when the flag flips between 0 and
            // scrolled, not on every scroll pixel. No key is needed because scrollState is itself
            // remembered for this call site.
            val headerHidden by remember { derivedStateOf { scrollState.value > 0 } }
            ReportPageHeaderHidden(headerHidden)
        }

        // Keying the remember on navigation rebuilds the reveal lambda when a different navigation
        // is passed. With no navigation, reveal does nothing.
        val binding = rememberPageNavigationBinding(
            navigation = navigation,
            hasHeader = header != null,
            sectionsShareOneGrid = false,
            reveal = TargetReveal.Composed(remember(navigation) { { target -> navigation?.reveal(target) } }),
        )

        // With a footer, the scroll body is clipped with a shape that joins it to the footer.
        val clipShape = if (footer != null) FooterSeamShape else PageChromeDefaults.shape

        PageOuterIsland(modifier = modifier, background = background) {
            CenteredBox(initialPadding = padding, maxContentWidth = maxContentWidth) { resolvedPadding ->
                Column(modifier = Modifier.fillMaxSize()) {
                    // The layout direction is read here so the footer's start and end padding
                    // resolve to the same sides as the scroll body's, including in right-to-left
                    // layouts.
                    val layoutDirection = LocalLayoutDirection.current
                    // Weight(1f) on the scroll body so it takes the remaining height after the
                    // footer.
                    ScrollableColumn(
                        modifier = Modifier
                            .clip(clipShape)
                            .weight(1f)
                            .fillMaxSize(),
                        contentPadding = resolvedPadding,
                        scrollState = scrollState,
                    ) {
                        // These locals are read inside the scroll content because only there does
                        // the contentRect describe this column's viewport.
                        val contentStackModifier = if (fillViewportHeight) {
                            val density = LocalDensity.current
                            val contentRect = LocalVerticalScrollableContentRect.current
                            // The scroll viewport is given in pixels and converted to dp for
                            // heightIn. A 600px viewport at density 2 gives a minimum height of
                            // 300dp.
                            val viewportHeightDp = with(density) { (contentRect.bottom - contentRect.top).toDp() }
                            Modifier.heightIn(min = viewportHeightDp)
                        } else {
                            Modifier
                        }
                        // Provide the binding state to the content; null when there is no binding.
                        CompositionLocalProvider(LocalFocusNavigation provides binding?.state) {
                            PageContentStack(modifier = contentStackModifier, gap = contentGap) {
                                // The header is placed first in the stack and outside the binding
                                // modifier.
                                header?.invoke()
                                // The binding modifier wraps only content, never the header. The
                                // inner column repeats contentGap so items keep the same spacing
                                // as in the unbound stack.
                                if (binding != null) {
                                    Column(
                                        modifier = binding.modifier,
                                        verticalArrangement = Arrangement.spacedBy(contentGap),
                                    ) {
                                        content()
                                    }
                                } else {
                                    // Without a binding, content is placed straight into the stack
                                    // and spaced by its gap.
                                    content()
                                }
                            }
                        }
                    }
                    // Footer with separator, animated in and out via [FadeInOut].
                    FadeInOut(
                        targetState = footer,
                        enterTransition = FooterEnterTransition,
                        exitTransition = FooterExitTransition,
                        onTransitionStart = onFooterToggle,
                    ) { renderedFooter ->
                        val footerPadding = PaddingValues(
                            start = resolvedPadding.calculateStartPadding(layoutDirection),
                            // No top padding between the scroll body and the footer.
                            top = 0.unit,
                            end = resolvedPadding.calculateEndPadding(layoutDirection),
                            bottom = resolvedPadding.calculateBottomPadding(),
                        )
                        // The footer reuses the body's horizontal and bottom padding but drops the
                        // top, so it sits directly under the scroll body.
                        Column(modifier = Modifier.padding(footerPadding)) {
                            // Show the separator only while the scroll body actually overflows.
                            val hasOverflow by remember {
                                derivedStateOf {
                                    val maxV = scrollState.maxValue
                                    // ScrollState.maxValue stays at Int.MAX_VALUE until the body
                                    // has been measured, so this range rules out both "not yet
                                    // measured" and 0 (everything fits). A body 800px tall in a
                                    // 500px viewport gives 300, which shows the separator.
                                    maxV in 1..(Int.MAX_VALUE - 1)
                                }
                            }
                            // The separator is always composed and only turns transparent, so the
                            // footer's height does not change when overflow appears or disappears.
                            Separator(
                                padding = FooterSeparatorPadding,
                                color = if (hasOverflow) {
                                    CrystalPalette.General.secondaryBorder.current
                                } else {
                                    Color.Transparent
                                },
                            )
                            Box {
                                renderedFooter()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Grid variant: a [PageLazyGrid] inside the page chrome. Header, when supplied, is folded into
     * the grid as a full-span first item ("page-header") so it scrolls with the cards.
     */
    @Composable
    fun LazyGrid(
        modifier: Modifier = Modifier,
        header: (@Composable () -> Unit)? = null,
        background: ThemeColor = LocalIslandColor.current,
        maxColumnCount: Int = LocalPageGridStyle.current.maxColumnCount,
        minItemWidth: Dp = LocalPageGridStyle.current.minItemWidth,
        spacing: Dp = LocalPageGridStyle.current.spacing,
        contentPadding: PaddingValues = LocalPageGridStyle.current.contentPadding,
        /** Maximum width of the centered content, as in [Scrollable]. */
        maxContentWidth: Dp = PageChromeDefaults.maxContentWidth,
        state: LazyGridState = rememberLazyGridState(),
        navigation: PageNavigation? = null,
        content: LazyGridScope.() -> Unit,
    ) {
        // The header counts as hidden once the first visible item is past the header item.
        if (header != null) {
            // The header is item 0 and keeps that index while any part of it is visible. So the
            // flag turns true only once the first visible item is index 1 or later.
            val headerHidden by remember(state) { derivedStateOf { state.firstVisibleItemIndex > 0 } }
            ReportPageHeaderHidden(headerHidden)
        }

        // The grid reveals targets through its lazy state: the keys of visible items, scrolling to
        // an index, and the current maximum span.
        val binding = rememberPageNavigationBinding(
            navigation = navigation,
            hasHeader = header != null,
            sectionsShareOneGrid = true,
            reveal = TargetReveal.Virtualized(
                remember(state) { { state.layoutInfo.visibleItemsInfo.map { it.key } } },
                remember(state) { { index -> state.scrollToItem(index) } },
                remember(state) { { state.layoutInfo.maxSpan } },
            ),
        )

        // ProvidePageEmptyRoom supplies headerMeasure. The header must be laid out inside that
        // modifier so its size is measured.
        ProvidePageEmptyRoom(
            contentPadding = contentPadding,
            spacing = spacing,
            hasHeader = header != null,
        ) { headerMeasure ->
            CompositionLocalProvider(LocalFocusNavigation provides binding?.state) {
                // The binding modifier is chained after the caller's modifier. When there is no
                // binding, the caller's modifier is used unchanged.
                PageLazyGrid(
                    modifier = modifier.then(binding?.modifier ?: Modifier),
                    background = background,
                    minItemWidth = minItemWidth,
                    spacing = spacing,
                    contentPadding = contentPadding,
                    maxColumnCount = maxColumnCount,
                    maxContentWidth = maxContentWidth,
                    state = state,
                ) {
                    if (header != null) {
                        // Full-span first item; the header is laid out inside [headerMeasure].
                        fullSpanItem(key = "page-header") {
                            Box(modifier = headerMeasure) { header() }
                        }
                    }
                    content()
                }
            }
        }
    }

    /**
     * List variant: outer island + [VerticalScrollable] + [CenteredBox] + [LazyColumn].
     */
    @Composable
    fun LazyList(
        modifier: Modifier = Modifier,
        header: (@Composable () -> Unit)? = null,
        background: ThemeColor = LocalIslandColor.current,
        spacing: Dp = LazyListSpacing,
        contentPadding: PaddingValues = PageChromeDefaults.contentPadding,
        /** Maximum width of the centered content, as in [Scrollable]. */
        maxContentWidth: Dp = PageChromeDefaults.maxContentWidth,
        state: LazyListState = rememberLazyListState(),
        navigation: PageNavigation? = null,
        content: LazyListScope.() -> Unit,
    ) {
        if (header != null) {
            // Same rule as the grid: the header is hidden once item 0 is no longer the first
            // visible item.
            val headerHidden by remember(state) { derivedStateOf { state.firstVisibleItemIndex > 0 } }
            ReportPageHeaderHidden(headerHidden)
        }

        // A list is single-column, so maxSpan is always 1.
        val binding = rememberPageNavigationBinding(
            navigation = navigation,
            hasHeader = header != null,
            sectionsShareOneGrid = false,
            reveal = TargetReveal.Virtualized(
                remember(state) { { state.layoutInfo.visibleItemsInfo.map { it.key } } },
                remember(state) { { index -> state.scrollToItem(index) } },
                remember { { 1 } },
            ),
        )

        ProvidePageEmptyRoom(
            contentPadding = contentPadding,
            spacing = spacing,
            hasHeader = header != null,
        ) { headerMeasure ->
            CompositionLocalProvider(LocalFocusNavigation provides binding?.state) {
                // Unlike the grid, the list applies the binding modifier to the outer island, so
                // it covers the scrollbar area as well.
                PageOuterIsland(
                    modifier = modifier.then(binding?.modifier ?: Modifier),
                    background = background,
                ) {
                    // The scrollbar is driven by the LazyListState, so it follows the same scroll
                    // position as the LazyColumn inside.
                    VerticalScrollable(
                        scrollbarAdapter = rememberScrollbarAdapter2(state),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        CenteredBox(initialPadding = contentPadding, maxContentWidth = maxContentWidth) { resolvedPadding ->
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = state,
                                contentPadding = resolvedPadding,
                                verticalArrangement = Arrangement.spacedBy(spacing),
                            ) {
                            if (header != null) {
                                // Lazy keys must be unique, so content() must not add its own item
                                // keyed "page-header". A duplicate key throws at layout time.
                                item(key = "page-header") {
                                    Box(modifier = headerMeasure) { header() }
                                }
                            }
                                content()
                            }
                        }
                    }
                }
            }
        }
    }
}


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
