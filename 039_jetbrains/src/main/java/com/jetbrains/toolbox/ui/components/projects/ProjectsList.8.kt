/*
 * Builds private Compose pieces for a projects list: the centered, secondary-colored empty state,
 * the favorite button with its tooltip, and the trailing controls of a project row. A row shows
 * the favorite button only while hovered or focused, then picks one of two menus by the project's
 * deleted flag. Favorite clicks go through handleAddToFavoritesClick, which reads the live
 * currentProject state at click time. Because of that, the toggle uses the newest favorite flag
 * even if the rendered project snapshot is older.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.navigation.ProjectAddToFavorites
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

//region No project content
@Composable
private fun ColumnScope.noProjectsContent(
    i18n: I18n,
    statisticsManager: StatisticsManager,
    onSwitchToToolsListRequest: () -> Unit
) {
    Spacer(Modifier.height(1.unit))
    // Sets the secondary text color and a centered body2 style for everything inside, so the
    // body's texts inherit both without styling each call.
    WithContentColor(
        CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2.copy(
            textAlign = TextAlign.Center
        )
    ) {
        noProjectsContentBody(i18n, statisticsManager, onSwitchToToolsListRequest)
    }
}
//endregion

//region Favorite button
@Composable
private fun favoriteButtonContent(
    project: FileSystemProjectViewState,
    hint: String,
    interactionSource: MutableInteractionSource,
    model: ProjectListViewModel,
    currentProject: State<FileSystemProjectViewState>
) {
    // The icon follows the rendered snapshot's flag, while the click handler below follows
    // currentProject, so the two can briefly disagree.
    val icon = if (project.favorite) GenericImageKeys.favorite else GenericImageKeys.favoriteOutlined
    val padding = 2.unit
    val size = 3.unit
    // Keyed on model, project and currentProject, so the lambda is rebuilt only when one of them
    // changes; the favorite value itself is read only when clicked.
    val clickHandler = remember(model, project, currentProject) {
        {
            handleAddToFavoritesClick(model, project, currentProject)
            // Forces the lambda's type to () -> Unit whatever the handler returns.
            Unit
        }
    }
    IconButton(
        imageKey = icon,
        size = size,
        padding = padding,
        tooltip = hint,
        interactionSource = interactionSource,
        onClick = clickHandler
    )
}

@Composable
private fun favoriteTooltip(
    addHotkey: Boolean,
    hint: String
) {
    // With addHotkey set, the tooltip also shows the ProjectAddToFavorites shortcut. Otherwise it
    // shows the hint alone.
    if (addHotkey) {
        HotkeyTooltip(hint, ProjectAddToFavorites)
    } else {
        RichTooltip {
            Text(hint)
        }
    }
}

// Toggles the favorite flag using the latest known project state
internal fun handleAddToFavoritesClick(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    currentProject: State<FileSystemProjectViewState>
) {
    // The id comes from the passed project but the flag from currentProject: if the snapshot says
    // false and currentProject.value.favorite is true, this sends false.
    model.markFavorite(
        project.projectId,
        !currentProject.value.favorite
    )
}
//endregion

@Composable
private fun ColumnScope.projectColumnContent(
    project: FileSystemProjectViewState,
    opening: Boolean,
    description: MutableState<String>
) {
    // Reading description.value here makes this composable recompose whenever the description
    // state changes.
    ProjectDescription(project, description.value, opening)
}

@Composable
private fun ProjectTitleContent(
    titleContent: @Composable (String) -> Unit,
    project: FileSystemProjectViewState
) {
    // Only the name is handed over; the caller's titleContent decides how it is drawn.
    titleContent(project.name)
}

@Composable
private fun RowScope.projectRowContent(
    showFavoriteButton: Boolean,
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    favoriteInteractionSource: MutableInteractionSource,
    hideInteractionSource: MutableInteractionSource,
    isHovered: State<Boolean>,
    hasFocus: Boolean,
    contextMenuExpandedState: MutableState<Boolean>
) {
    // Both conditions are needed: showFavoriteButton must be set and the row must be hovered or
    // focused, so rows without focus or hover hide the button.
    if (showFavoriteButton && (isHovered.value || hasFocus)) {
        ProjectFavoriteButton(model, project, hasFocus, favoriteInteractionSource)
    }

    // Deleted projects get ProjectMenuDeleted with the hide interaction source, and all others get
    // ProjectMenu with the shared context-menu expanded state.
    if (project.deleted) {
        ProjectMenuDeleted(
            model = model,
            project = project,
            interactionSource = hideInteractionSource
        )
    } else {
        ProjectMenu(
            model = model,
            project = project,
            contextExpandedState = contextMenuExpandedState
        )
    }
}

//region Tools in the project
@Composable
private fun launchMethodIcon(launchMethod: LaunchMethodViewState) = Image(
    image = launchMethod.icon,
    modifier = Modifier.size(2.unit)
)
//endregion
