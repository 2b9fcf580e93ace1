package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ui.widget.model.SectionId

/** Shows the section and marks it as just-added for scroll-into-view. */
internal suspend fun showSectionAndClearJustAdded(
    showSectionAwait: suspend (SectionId) -> Unit,
    id: SectionId,
    justAddedSectionId: MutableState<SectionId?>,
) {
    showSectionAwait(id)
    // Set after showSectionAwait returns, so scroll-into-view targets a shown section.
    writeJustAddedSectionId(justAddedSectionId, id)
}
