package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.fastTween

/** Where one tab of the tab strip was placed: its [left] edge and [width]. */
internal data class TabStripTabPosition(val left: Dp, val width: Dp)

/**
 * Keeps the selected tab of a scrollable tab strip in view: each time a newly selected tab is laid out, the row is
 * scrolled so that the tab sits in the middle of the viewport, as far as the row can scroll.
 */
internal class TabStripScrollableTabData(
    private val scrollState: ScrollState,
    private val coroutineScope: CoroutineScope,
) {
    private var selectedTab: Int? = null

    /** [edgeOffset] is the viewport width in pixels. */
    fun onLaidOut(density: Density, edgeOffset: Int, tabPositions: List<TabStripTabPosition>, selectedTab: Int) {
        if (this.selectedTab == selectedTab) return
        this.selectedTab = selectedTab
        val position = tabPositions.getOrNull(selectedTab) ?: return
        val target = with(density) { position.left.roundToPx() + position.width.roundToPx() / 2 - edgeOffset / 2 }
            .coerceIn(0, scrollState.maxValue.coerceAtLeast(0))
        if (scrollState.value != target) coroutineScope.launch { scrollState.animateScrollTo(target, fastTween()) }
    }
}
