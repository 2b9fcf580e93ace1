/*
 * Tracks measured pixel positions of a notifications layout in Compose snapshot state and derives
 * flags from them. Callers report the content area, the notification center's top, each popup
 * slot's bottom and each card's bounds, keyed by an Int id, and forget ids that leave. Derived
 * values recompute when state they read changes. Until content bounds arrive, every flag is false
 * or null.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue

internal class WidgetNotificationsState {

    private var contentTopPx: Int? by mutableStateOf(null)
    private var contentBottomPx: Int? by mutableStateOf(null)
    private var centerTopPx: Int? by mutableStateOf(null)

    private val popupSlotBottomsPx = mutableStateMapOf<Int, Int>()
    private val cardBoundsPx = mutableStateMapOf<Int, IntRange>()

    /**
     * True when any popup slot ends below the content bottom, e.g. bottom 500 with slots 480 and
     * 520 gives true.
     */
    val popupsFloating: Boolean by derivedStateOf {
        val contentBottom = contentBottomPx ?: return@derivedStateOf false
        popupSlotBottomsPx.values.any { it > contentBottom }
    }

    /**
     * Needs at least one slot, all at or above the content bottom, so it is never true together
     * with popupsFloating.
     */
    val popupsReachedNotificationCenter: Boolean by derivedStateOf {
        val contentBottom = contentBottomPx ?: return@derivedStateOf false
        popupSlotBottomsPx.isNotEmpty() &&
                popupSlotBottomsPx.values.all { it <= contentBottom }
    }

    /**
     * E.g. center top 300 minus content top 100 gives 200; null until both are reported.
     */
    val centerScrollDeltaPx: Int? by derivedStateOf {
        val centerTop = centerTopPx ?: return@derivedStateOf null
        val contentTop = contentTopPx ?: return@derivedStateOf null
        centerTop - contentTop
    }

    // An unknown delta counts as inactive.
    val centerActive: Boolean by derivedStateOf { (centerScrollDeltaPx ?: 1) <= 0 }

    // Cards whose bounds lie entirely within the content area.
    private val onScreenCards: Set<Int> by derivedStateOf {
        val top = contentTopPx ?: return@derivedStateOf emptySet()
        val bottom = contentBottomPx ?: return@derivedStateOf emptySet()
        cardBoundsPx
            .filterValues { it.first >= top && it.last <= bottom }
            .keys
    }

    fun updateContentBounds(topPx: Int, bottomPx: Int) {
        contentTopPx = topPx
        contentBottomPx = bottomPx
    }

    fun updateCenterTop(topPx: Int) {
        centerTopPx = topPx
    }

    fun updatePopupSlotBottom(eid: Int, bottomPx: Int) {
        popupSlotBottomsPx[eid] = bottomPx
    }

    fun forgetPopupSlot(eid: Int) {
        popupSlotBottomsPx.remove(eid)
    }

    fun updateCardBounds(eid: Int, topPx: Int, bottomPx: Int) {
        // Stored as an inclusive range, so onScreenCards compares its first and last against the
        // content edges.
        cardBoundsPx[eid] = topPx..bottomPx
    }

    fun forgetCard(eid: Int) {
        cardBoundsPx.remove(eid)
    }

    fun isOnScreen(eid: Int): Boolean = eid in onScreenCards
}
