package org.jetbrains.crystal

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.fastTween

/**
 * Holds state for horizontal scrolling to [selectedTab] given a [ScrollState].
 */
internal class TabSwitchScrollableTabData(
    private val scrollState: ScrollState,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Null until the first layout, so the first onLaidOut call always scrolls to the selected tab.
     */
    private var selectedTab: Int? = null

    private var tabRowWidth: Int? = null

    private var job: Job? = null

    fun onLaidOut(
        density: Density,
        edgeOffset: Int,
        tabPositions: List<TabSwitchTabPosition>,
        selectedTab: Int,
        tabRowWidth: Int,
    ) {
        // Animate if the new tab is different from the old tab, or the tab row width changed
        if (this.selectedTab != selectedTab || this.tabRowWidth != tabRowWidth) {
            this.selectedTab = selectedTab
            this.tabRowWidth = tabRowWidth
            val newOffset = tabPositions.getOrNull(selectedTab)?.let {
                it.calculateTabOffset(density, edgeOffset, tabPositions)
            }

            // An out-of-range selectedTab still updates the stored state but starts no scroll.
            if (newOffset != null) {
                // Only one scroll animation runs at a time; a newer selection or width replaces
                // one still in flight.
                job?.cancel()
                job = coroutineScope.launch {
                    scrollState.animateScrollTo(value = newOffset, animationSpec = fastTween())
                }
            }
        }
    }

    /**
     * Calculate an offset from the left edge of the scroll container so that the tab will be
     * centered, clamped to the range the container can actually scroll.
     */
    private fun TabSwitchTabPosition.calculateTabOffset(
        density: Density,
        edgeOffset: Int,
        tabPositions: List<TabSwitchTabPosition>
    ): Int {
        // Content width is the last tab's right edge plus edgeOffset. tabPositions is non-empty
        // here because the caller found the selected tab in it.
        val totalTabRowWidth = with(density) { tabPositions.last().right.roundToPx() } + edgeOffset
        // The viewport is the content width minus how far the container can scroll.
        val visibleWidth = totalTabRowWidth - scrollState.maxValue
        val tabOffset = with(density) { left.roundToPx() }
        val scrollerCenter = visibleWidth / 2
        val tabWidth = with(density) { width.roundToPx() }
        // Example: visibleWidth 300, tab left 500, width 100 gives 500 - (150 - 50) = 400, which
        // puts the tab's centre at the viewport's centre.
        val centeredTabOffset = tabOffset - (scrollerCenter - tabWidth / 2)
        // How much space we have to scroll. If the visible width is >= the total width, then
        // we have no space to scroll as everything is always visible.
        val availableSpace = (totalTabRowWidth - visibleWidth).coerceAtLeast(0)
        return centeredTabOffset.coerceIn(0, availableSpace)
    }
}
