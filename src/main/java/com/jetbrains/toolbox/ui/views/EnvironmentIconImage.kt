package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The environment icon shown for a project when the environment is not local.
 * It is faded out when the project is deleted.
 */
internal class EnvironmentIconImage(
    private val project: RecentProjectsState.Project
) {
    @Composable
    operator fun invoke() {
        // The two-unit size always applies. Alpha 0.3 is added only for deleted projects,
        // otherwise the sized modifier passes through unchanged. The tint follows the current
        // theme's primary text color.
        Image(
            project.environmentIcon,
            project.name,
            with(Modifier.size(2.unit)) { if (project.deleted) alpha(0.3f) else this },
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current),
        )
    }
}
