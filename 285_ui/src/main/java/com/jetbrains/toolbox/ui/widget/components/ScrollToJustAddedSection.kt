/*
 * Scrolls the list to a newly added section once that section's top-align offset is available,
 * then clears the just-added marker.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.jetbrains.toolbox.ui.widget.model.SectionId
import kotlinx.coroutines.flow.first

/** Scrolls to the just-added section once its top-align offset is known, then clears it. */
internal suspend fun scrollToJustAddedSection(
    justAddedSectionId: MutableState<SectionId?>,
    orderedSectionIds: Set<SectionId>,
    state: WidgetSectionsListState,
) {
    val id = readJustAddedSectionId(justAddedSectionId) ?: return
    if (!orderedSectionIds.contains(id)) return
    // Suspends until the offset reported for this id is non-null, so the scroll never starts
    // before the section has an offset.
    snapshotFlow { state.topAlignScrollPx(id) }
        .first { it != null }
    state.animateScrollToSection(id, 0)
    // Clearing runs only after the scroll returns, so a cancelled scroll leaves the marker set.
    writeJustAddedSectionId(justAddedSectionId, null)
}
