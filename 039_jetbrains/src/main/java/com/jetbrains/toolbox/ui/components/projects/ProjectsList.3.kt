/*
 * Two composables for a projects list. NoProjects shows an empty state whose body, a hint and a
 * Switch button, appears only when showBody is true; the button logs a statistics event and then
 * calls the optional callback. ProjectFavoriteButton draws an icon button that toggles the
 * project's favorite flag. One local click handler serves both the button and, when addHotkey is
 * true, a registered hotkey, and its tooltip lists the shortcut only in that case.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextAlign
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.ProjectAddToFavorites
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyEffect

@Composable
fun NoProjects (
    showBody: Boolean,
    onSwitchToToolsListRequest: (() -> Unit)? = {}
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val text = i18n.tr("No projects found")
    // The body is a composable lambda only when showBody is true, otherwise null, so NoContent
    // gets the title alone.
    NoContent(
        title = text,
        modifier = Modifier.padding(0.unit),
        body = if (showBody) {
            {
                Text(
                    text = i18n.tr("Switch to newly installed IDE version"),
                    textAlign = TextAlign.Justify
                )

                // The event is logged before the callback, so a click is still counted when
                // onSwitchToToolsListRequest is null.
                Button(onClick = {
                    statisticsManager.onTabButtonClicked("ToolsTab.installed", "importedTools")
                    onSwitchToToolsListRequest?.invoke()
                }) {
                    Text(i18n.tr("Switch"))
                }
            }
        } else null
    )
}

@Composable
private fun ProjectFavoriteButton(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    addHotkey: Boolean,
    interactionSource: MutableInteractionSource
) {
    val i18n = LocalI18n.current
    // Gives the handler the latest project value through currentProject.value when it reads
    // selection state.
    val currentProject = rememberUpdatedState(project)

    // Toggles the favorite flag and keeps only the current project selected.
    fun handleAddToFavoritesClick() {
        // Passes the negation of the flag as read in this composition, so favorite true leads to
        // toggleFavorites(false).
        model.toggleFavorites(!project.favorite)
        // Both safe calls skip the flag when projectViewModel or selected is null, but
        // clearSelectionExceptOne still runs.
        currentProject.value.projectViewModel?.selected?.set(true)
        model.clearSelectionExceptOne(currentProject.value)
    }

    val hint = if (project.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")
    if (addHotkey) {
        // Keying remember on model, project and currentProject passes the same function reference
        // until one of them changes.
        HotkeyEffect(ProjectAddToFavorites, remember(model, project, currentProject) {
            ::handleAddToFavoritesClick
        })
    }
    TooltipArea(
        tooltip = {
            Tooltip {
                Text(text = hint, style = Typography.labelTextSmall())
                // The shortcut row appears only when the hotkey effect above was registered.
                if (addHotkey) {
                    Row (
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        HotkeyIcon()
                        Spacer(Modifier.width(4.unit))
                        Text(text = Hotkey.projectAddToFavoritesUiText, style = Typography.labelTextSmall())
                    }
                }
            }
        }
    ) {
        Button(
            style = LocalButtonStyles.current.iconOnly,
            iconOnly = if (project.favorite) AllIconsKeys.State.Checked else AllIconsKeys.State.Unchecked,
            onClick = { handleAddToFavoritesClick() },
            modifier = Modifier
                .offset(x = 3.unit, y = 0.unit)
                .hoverable(interactionSource = interactionSource, enabled = true)
                .pointerHoverIcon(PointerIcon.Hand),
            contentDescription = hint,
        )
    }
}
