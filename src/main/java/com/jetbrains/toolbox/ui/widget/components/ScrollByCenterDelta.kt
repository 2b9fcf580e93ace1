package com.jetbrains.toolbox.ui.widget.components

/** Applies the pending center-element delta scroll, if any. */
internal suspend fun scrollByCenterDelta(
    notificationsState: WidgetNotificationsState,
    listState: WidgetSectionsListState,
) {
    // A null delta means no pending scroll; returns without moving.
    val delta = notificationsState.centerScrollDeltaPx ?: return
    listState.animateScrollByPx(delta)
}
