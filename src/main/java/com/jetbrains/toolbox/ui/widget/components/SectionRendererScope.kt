package com.jetbrains.toolbox.ui.widget.components

import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

/**
 * The scope the sections list hands to a section's renderer.
 */
internal class SectionRendererScope(override val sectionId: SectionId) : WidgetSectionRendererScope
