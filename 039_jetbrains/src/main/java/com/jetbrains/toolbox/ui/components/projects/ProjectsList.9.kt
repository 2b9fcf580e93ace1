/*
 * Renders a project row's description and its hide and remove controls in Compose.
 * ProjectDescription shows indexing progress with a loader while an indexing entity exists.
 * Otherwise it shows the launch method's tooltip and a cross-fade between the given text and an
 * "Opening…" label, driven by the opening flag. ProjectMenu and ProjectMenuDeleted both toggle the
 * hidden flag through the view model, so the same control hides projects in the normal view and
 * unhides them while hidden projects are shown.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.tools.ProjectToolDescription
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyTooltip

@Composable
fun ProjectDescription(project: ProjectViewState, text: String, opening: Boolean) {
        val i18n = LocalI18n.current
        // The two alphas are complements: when opening turns true, the text fades from 1 to 0
        // while the "Opening…" label fades from 0 to 1.
        val textAlphaState by animateFloatAsState(
                targetValue = if (opening) 0f else 1f
        )

        val openingAlphaState by animateFloatAsState(
                targetValue = if (opening) 1f else 0f
        )
        // This is null for any state that is not a FileSystemProjectViewState, which skips the
        // launch-method tooltip.
        val launchMethod = (project as? FileSystemProjectViewState)?.launchMethod
        val indexingEntity = project.indexingProgressEntity

        HorizontalZebra {
            // Indexing takes precedence, so while it runs neither the description text nor the
            // "Opening…" label is composed.
            if (indexingEntity != null) {
                Text("Indexing progress: ${indexingEntity.progress}%")
                Loader()
            } else {
                launchMethod?.let {
                    TooltipArea(tooltip = it.name) {
                        it.getTooltip().invoke()
                    }
                }
                // Both texts share the same place; their alphas cross-fade while opening
                Box {
                    Text(
                            text = text,
                            modifier = Modifier.alpha(textAlphaState)
                    )
                    Text(
                            text = i18n.tr("Opening…"),
                            modifier = Modifier.alpha(openingAlphaState)
                    )
                }
            }
            // The tool description appears only while opening is true, in either branch above.
            project.toolDescription?.apply {
                if (opening) ProjectToolDescription(this, false)
            }
        }
    }

@Composable
fun ProjectMenu(
        model: ProjectListViewModel,
        project: FileSystemProjectViewState,
        contextExpandedState: MutableState<Boolean>
) {
    // When hidden projects are being shown, the item reads "Unhide" instead of "Hide".
    val hideDropdownItemText = if (model.showHiddenProjects.value) I18n.tr("Unhide") else I18n.tr("Hide")
    DropdownMenu(
            expanded = contextExpandedState.value,
            onDismissRequest = {
                contextExpandedState.value = false
            }
    ) {
        // Closes the menu first, then passes the inverse of the current mode: true (hide) in the
        // normal view, false (unhide) in the hidden view.
        DropdownMenuItem(
                onClick = {
                    contextExpandedState.value = false
                    model.markHidden(project.projectId, !model.showHiddenProjects.value)
                }
        ) {
            MenuItemWithHotkey(hideDropdownItemText, ProjectHide)
        }
        // Closes the menu before removing the project from the recent list.
        DropdownMenuItem(
                onClick = {
                    contextExpandedState.value = false
                    model.removeFromRecentProjects(project.projectId)
                }
        ) {
            ProjectMenuItemText(I18n.tr("Remove from the recent project list"))
        }
    }

}



@Composable
fun ProjectMenuDeleted(
        model: ProjectListViewModel,
        project: FileSystemProjectViewState,
        interactionSource: MutableInteractionSource
) {
    val hint = if (model.showHiddenProjects.value) I18n.tr("Unhide") else I18n.tr("Hide")
    TooltipArea(tooltip = { HotkeyTooltip(hint, ProjectHide) }) {
        IconButton(
                icon = GenericImageKeys.close,
                padding = 2.unit,
                size = 3.unit,
                tooltip = hint,
                interactionSource = interactionSource,
                onClick = remember(model, project) {
                    {
                        // Keying remember on model and project keeps one lambda across
                        // recompositions. showHiddenProjects is still read at click time, so the
                        // current mode decides the flag.
                        model.markHidden(project.projectId, !model.showHiddenProjects.value)
                    }
                },
        )
    }
}
