package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import kotlinx.coroutines.launch

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.decorations.horizontalFadingEdge
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A reusable composable for displaying items in a horizontally scrollable
 * carousel.
 *
 * This expects only the width to constrain for the carousel.
 *
 * This component displays a title header of [title] that could contain
 * additional controls such as touch navigation arrows for the carousel if the
 * number of [itemsSize] exceeds the maximum number of items visible on display
 * width at any given point.
 *
 * Navigation arrows are managed internally and can be considered as a 'part' of
 * the carousel.
 *
 * @param itemsSize Number of items.
 * @param title Title header of the carousel.
 * @param spacing The space between the items.
 * @param contentPadding The padding around the carousel content.
 * @param itemContent Content of each item.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Carousel(
    itemsSize: Int,
    title: String,
    spacing: Dp = LocalCarouselStyle.current.spacing,
    contentPadding: PaddingValues = LocalCarouselStyle.current.contentPadding,
    itemContent: @Composable (index: Int, modifier: Modifier) -> Unit
) {
    val numberOfItem = LocalCarouselMaxItemShowingCount.current
    val pagerState = rememberPagerState { itemsSize }

    val layoutDirection = LocalLayoutDirection.current
    val startPadding = contentPadding.calculateStartPadding(layoutDirection)
    val endPadding = contentPadding.calculateEndPadding(layoutDirection)
    val topPadding = contentPadding.calculateTopPadding()
    val bottomPadding = contentPadding.calculateBottomPadding()
    // Horizontal padding is kept off the column so the pager can apply it as content padding and
    // scroll items into that area.
    val horizontalTitlePadding = PaddingValues(start = startPadding, end = endPadding)
    val verticalPadding = PaddingValues(top = topPadding, bottom = bottomPadding)

    val extraContentReveal = LocalCarouselStyle.current.extraReveal
    // The start reveal is zero on page 0 and the full extraReveal on any later page, so the first
    // item sits flush with the padding until scrolled.
    val extraReveal = extraContentReveal * pagerState.currentPage.coerceIn(0, 1)
    val newStartPadding = startPadding + extraReveal
    val endPage = itemsSize - numberOfItem
    // endPage is the first page at which the last item is fully in view. Example: 5 items with 3
    // shown gives endPage 2, so pages 0 and 1 get the end reveal and page 2 does not.
    val revealAfter = extraContentReveal * (endPage - pagerState.currentPage).coerceIn(0, 1)
    val newEndPadding = endPadding + revealAfter
    val horizontalContentPadding = PaddingValues(start = newStartPadding, end = newEndPadding)

    SpacedColumn(spacing = 1.5.unit, modifier = Modifier.padding(verticalPadding)) {
        Row(
            modifier = Modifier.padding(horizontalTitlePadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = CrystalPalette.General.secondaryText.current)

            // Arrows appear under the same condition that selects the pager below.
            if (itemsSize > numberOfItem) {
                Spacer(Modifier.weight(1f))
                CarouselButtons(pagerState, numberOfItem)
            }
        }

        if (itemsSize <= numberOfItem) {
            BoxWithConstraints(Modifier.padding(horizontalTitlePadding).fillMaxWidth()) {
                // Widths are split over numberOfItem slots, not itemsSize, so cards match the
                // pager's card width and fewer items leave empty room at the end. Example:
                // maxWidth 300, spacing 10, 3 slots gives 280 / 3 per item.
                val totalSpacing = spacing * (numberOfItem - 1)
                val itemWidth = (maxWidth - totalSpacing) / numberOfItem
                SpacedRow(spacing = spacing) {
                    repeat(itemsSize) { index ->
                        itemContent(index, Modifier.width(itemWidth))
                    }
                }
            }
        } else {
            val pageSize = FixedItemsPageSize(numberOfItem)
            // Each fade ends half a spacing inside the padding, so it finishes in the gap before
            // the edge item. Held at zero when half the spacing exceeds the padding.
            val fadeUntil = (startPadding - spacing / 2).coerceAtLeast(0.unit)
            val fadeAfter = (endPadding - spacing / 2).coerceAtLeast(0.unit)
            HorizontalPager(
                state = pagerState,
                contentPadding = horizontalContentPadding,
                pageSpacing = spacing,
                pageSize = pageSize,
                modifier = Modifier.fillMaxWidth().horizontalFadingEdge(fadeUntil, fadeAfter),
            ) {
                itemContent(it, Modifier)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CarouselButtons(pagerState: PagerState, numberOfItem: Int) {
    val scope = rememberCoroutineScope()
    IconButton(
        key = GenericImageKeys.ChevronLeft,
        enabled = pagerState.currentPage != 0,
        modifier = Modifier.offset(x = -(1.dp)),
        onClick = {
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1, animationSpec = defaultTween()) }
        },
    )
    // Enabled only while the last item is not yet in the visible window; pageCount equals
    // itemsSize.
    IconButton(
        key = GenericImageKeys.ChevronRight,
        enabled = pagerState.currentPage + numberOfItem < pagerState.pageCount,
        modifier = Modifier.offset(x = 1.dp),
        onClick = {
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1, animationSpec = defaultTween()) }
        },
    )
}

/**
 * Provides the [LocalCarouselMaxItemShowingCount] to [Carousel] contained inside the [content].
 */
@Composable
fun ProvideCarouselMaxItemShowingCount(
    minItemWidth: Dp = LocalCarouselStyle.current.minItemWidth,
    maxItemShowingCount: Int = LocalCarouselStyle.current.maxItemShowingCount,
    spacing: Dp = LocalCarouselStyle.current.spacing,
    contentPadding: PaddingValues = LocalCarouselStyle.current.contentPadding,
    extraReveal: Dp = LocalCarouselStyle.current.extraReveal,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val layoutDirection = LocalLayoutDirection.current
        val startPadding = contentPadding.calculateStartPadding(layoutDirection)
        val endPadding = contentPadding.calculateEndPadding(layoutDirection)
        val totalWidth = this.maxWidth
        // to reveal the card item a bit so the user can peek if there are more items to scroll too
        val availableWidth = totalWidth - (startPadding + endPadding + extraReveal * 2)

        val totalItemShowingCount =
            with(LocalDensity.current) {
                computeMaxItemShowingCount(
                    availableWidthPx = availableWidth.roundToPx(),
                    spacingPx = spacing.roundToPx(),
                    maxItemShowingCount = maxItemShowingCount,
                    minItemWidthPx = minItemWidth.roundToPx(),
                )
            }

        CompositionLocalProvider(LocalCarouselMaxItemShowingCount provides totalItemShowingCount) {
            content()
        }
    }
}

/**
 * These defaults feed both Carousel and the provider, so the counted width matches the laid out
 * width.
 */
private val LocalCarouselStyle = compositionLocalOf {
    CarouselStyle(
        spacing = 2.unit,
        contentPadding = PaddingValues(horizontal = 3.unit),
        maxItemShowingCount = 3,
        minItemWidth = 35.25.unit,
        extraReveal = 0.75.unit,
    )
}

private val LocalCarouselMaxItemShowingCount = compositionLocalOf<Int> {
    // Any Carousel must sit inside ProvideCarouselMaxItemShowingCount, since it reads this value
    // on entry and there is no fallback.
    error("LocalCarouselMaxItemShowingCount read outside Carousel")
}

/**
 * Computes the number of items that can be shown within the carousel horizontal dimension.
 */
private fun computeMaxItemShowingCount(
    availableWidthPx: Int,
    spacingPx: Int,
    maxItemShowingCount: Int,
    minItemWidthPx: Int,
): Int {
    // Solves n * minWidth + (n - 1) * spacing <= available for n, rounded down; e.g. available
    // 1000, spacing 20, minWidth 300 gives 1020 / 320 = 3. The result is then held within 1 to
    // maxItemShowingCount, so one item is shown even when it is narrower than minWidth.
    return ((availableWidthPx + spacingPx) / (minItemWidthPx + spacingPx))
            // we want to display at least 1 item and advertise the rest that could be scrolled
        .coerceIn(
            minimumValue = 1,
            maximumValue = maxItemShowingCount,
        )
}
