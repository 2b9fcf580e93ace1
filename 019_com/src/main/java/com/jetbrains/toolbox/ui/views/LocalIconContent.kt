package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

/**
 * The icon shown for a project when it is in a local environment.
 */
internal class LocalIconContent(
    private val project: RecentProjectsState.Project
) {
    @Composable
    operator fun invoke() {
        // Uses the generic local image rather than a per-project icon, at the same two-unit size
        // as the environment icon.
        Icon(iconRef = GenericImageKeys.Local, project.name, modifier = Modifier.size(2.unit))
    }
}
