package com.jetbrains.toolbox.ui.widget.spec

import com.jetbrains.toolbox.ui.widget.model.SectionId

/** Section ordering. */
sealed interface WidgetSectionOrder {
    /** Render first in the tab strip. */
    data object First : WidgetSectionOrder

    /** Render after `id` in the tab strip. */
    data class After(val id: SectionId) : WidgetSectionOrder

    /** Render before `id` in the tab strip. */
    data class Before(val id: SectionId) : WidgetSectionOrder

    /** Render last in the tab strip. */
    data object Last : WidgetSectionOrder
}
