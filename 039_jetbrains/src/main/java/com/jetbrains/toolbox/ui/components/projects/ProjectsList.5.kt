/*
 * Builds the context menus for entries in the projects list. ProjectMenu maps each of a project's
 * actions to a MenuItem whose click calls the list view model or the OS integration. It passes
 * these items, together with the open-with entries, to ItemMenu, and the caller owns the expanded
 * state. ProjectMenuDeleted renders one grey item for a project whose path no longer exists.
 * Clicking that item asks the model to remove the project, and a tooltip explains why.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAction
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.MenuItem
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun ProjectMenu(model: ProjectListViewModel, project: FileSystemProjectViewState, contextExpandedState: MutableState<Boolean>) {
    val i18n = LocalI18n.current
    // Open-with entries are built from the project's launch methods and go after the action items
    // in the menu.
    val openIt = openWithMenuItems(
        project.projectId,
        project.launchMethods,
        model,
        i18n
    )
    // Items follow the order of project.actions, so the menu shows actions in the order the view
    // state lists them.
    val topHalf = project.actions.map {

        when (it) {
            is ProjectAction.OpenInFileManager -> {
                val osIntegrationManager = LocalOsIntegration.current
                val openInFileManagerText = i18n.tr(
                    "Show in {{fileManager}}",
                    "fileManager" to osIntegrationManager.fileManagerName
                )
                // Keyed on the manager and this action, so the click lambda is rebuilt only when
                // either changes; it opens the path carried by the action itself.
                val openInFileManager = remember(osIntegrationManager, it) {
                    {
                        osIntegrationManager.openPath(it.path)
                    }
                }
                MenuItem(text = openInFileManagerText, action = openInFileManager)
            }
            ProjectAction.Hide -> {
                val hideDropdownItemText = i18n.tr("Hide project from Toolbox App")
                // Keyed on model and project, so a new project state gets a fresh lambda; passing
                // true marks the project hidden.
                val hideDropdownItem = remember(model, project) {
                    {
                        model.markHidden(project.projectId, true)
                    }
                }
                // The icon is always the close icon, and the item text doubles as its description.
                val hide: @Composable (Boolean) -> Unit = { hovered ->
                    ProjectsListUi.AdditionalActionItemIcon(AllIconsKeys.Actions.Close, hideDropdownItemText)
                }
                MenuItem(action = hideDropdownItem, text = hideDropdownItemText, iconLambda = hide)
            }
            ProjectAction.CollectLogs -> {
                val collectLogsText = i18n.tr("Collect logs")
                val collectLogs = remember(model, project) {
                    {
                        model.collectLogs(project.projectId)
                    }
                }
                MenuItem(text = collectLogsText, action = collectLogs)
            }
            is ProjectAction.IndexWithEmbArk -> {
                val indexWithEmbark = i18n.tr("Index with EmbArk")
                // The key is the action rather than the project, because the lambda reads the
                // projectId carried by the action.
                val indexClick = remember(model, it) {
                    {
                        model.projectIndexer.index(it.projectId)
                    }
                }
                MenuItem(text = indexWithEmbark, action = indexClick)
            }
        }
    }
    // The action items come first and the open-with items second, combined by delimited;
    // contextExpandedState lets the caller open and close the menu.
    ItemMenu(contextMenuDescription = i18n.tr("Project actions"), groups = delimited(topHalf, openIt), expandedState = contextExpandedState)

}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProjectMenuDeleted(
    model: ProjectListViewModel, project: FileSystemProjectViewState,
    interactionSource: MutableInteractionSource
) {
    val i18n = LocalI18n.current
    val tooltipMessage = i18n.tr("Remove project from the list (the project path does not exist)")
    // The tooltip box fills the area, moves down 24 dp and pins its text to the top centre, so the
    // message sits below the item.
    TooltipArea(
        tooltip = {
            Box(Modifier.fillMaxSize().offset(y = 24.dp).wrapContentSize(Alignment.TopCenter)) {
                // The caption colour and the menu text style come from the current theme and style
                // locals.
                Text(tooltipMessage, style = Style.LocalShapeMenuItemTextStyle.current, color = LocalJewelTheme.current.contextMenu.colors.textCaption)
            }
        },
        content = {
            MenuItem(
                modifier = Modifier.hoverable(interactionSource),
                textcolor = Color.Gray,
                text = project.title,
                action = {
                    model.removeFromProjectListRequested(project.projectId)
                })
        }
    )
}
