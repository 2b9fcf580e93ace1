/*
 * Animates the list to a pending section, then clears the pending marker.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ui.widget.model.SectionId

/** Scrolls to [id] and clears [pendingSectionId]. */
internal suspend fun scrollToPendingSection(
    listState: WidgetSectionsListState,
    id: SectionId,
    pendingSectionId: MutableState<SectionId?>,
) {
    listState.animateScrollToSection(id, 0)
    // Clearing waits for the animation to return; if the animation is cancelled, the marker stays
    // set.
    writePendingSectionId(pendingSectionId, null)
}
