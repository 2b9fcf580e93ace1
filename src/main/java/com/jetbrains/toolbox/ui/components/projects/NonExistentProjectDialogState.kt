package com.jetbrains.toolbox.ui.components.projects

import com.jetbrains.toolbox.tools.model.ProjectId

/**
 * The project whose path was missing on launch, shown by [NonExistentProjectDialog].
 */
data class NonExistentProjectDialogState(val projectId: ProjectId, val path: String)
