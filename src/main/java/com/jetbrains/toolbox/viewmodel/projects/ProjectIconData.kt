package com.jetbrains.toolbox.viewmodel.projects

/**
 * How a project's icon is drawn: its own image, or an avatar made from its name.
 */
sealed interface ProjectIconData
