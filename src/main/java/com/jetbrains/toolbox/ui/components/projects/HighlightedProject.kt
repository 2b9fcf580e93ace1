/*
 * Wraps a ProjectId so a project can serve as a highlight target.
 */
package com.jetbrains.toolbox.ui.components.projects

import com.jetbrains.toolbox.tools.model.ProjectId
import org.jetbrains.crystal.decorations.HighlightTarget

@JvmInline
value class HighlightedProject(private val id: ProjectId) : HighlightTarget
