/*
 * Compose UI for the project area of a welcome screen: a row of three action tiles above a
 * scrollable list of projects. ProjectActions binds each tile to a WelcomeScreenModel method.
 * ProjectsList observes model.state and renders one ProjectItem per project; clicking an item
 * launches that project by id. Each item also has a one-entry menu that opens the project path in
 * the OS file manager. The text styles at the end are shared by these composables.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.ProjectId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.projects.ProjectIcon
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
import com.jetbrains.toolbox.viewmodel.WelcomeScreenViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData

import kotlin.collections.listOf

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IslandCornerRadius
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ProjectActions(model: WelcomeScreenModel, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    // Measuring the row at IntrinsicSize.Max, together with fillMaxHeight in each ProjectAction,
    // stretches all three tiles to the tallest tile's height, so tiles with wrapped labels still
    // line up.
    HorizontalZebra(1.unit, modifier = modifier.height(IntrinsicSize.Max)) {
        // Each bound reference is remembered per model, so recomposition hands clickable the same
        // function instance instead of a new one.
        ProjectAction(
            icon = { ProjectAddIcon(it) },
            text = { Text(i18n.tr("New Project"), style = ProjectActionTextStyle) },
            onClick = remember(model) { model::createProject }
        )
        ProjectAction(
            icon = { ProjectFolderIcon(it) },
            text = { Text(i18n.tr("Open Project"), style = ProjectActionTextStyle) },
            onClick = remember(model) { model::openProject }
        )
        ProjectAction(
            icon = { ProjectVcsIcon(it) },
            text = { Text(i18n.tr("Get from VCS"), style = ProjectActionTextStyle) },
            onClick = remember(model) { model::cloneFromVcs }
        )
    }
}

/**
 * Declared on RowScope so it can apply weight(1f), which gives the three tiles equal widths. The
 * icon lambda receives the size to draw at, 4.25.unit here.
 */
@Composable
private fun RowScope.ProjectAction(
    icon: @Composable (Dp) -> Unit,
    text: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The island has zero padding and the inner padding comes after clickable, so the whole island
    // reacts to clicks and shows the press indication. IslandCornerRadius keeps the indication
    // inside the island's rounded corners.
    Island(modifier.weight(1f).fillMaxHeight(), padding = PaddingValues(0.dp)) {
        // Remembered so that press and hover state survive recomposition of the tile.
        val interactionSource = remember { MutableInteractionSource() }
        VerticalZebra(
            modifier = Modifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = rememberDefaultIndication(IslandCornerRadius),
                    role = Role.Button,
                    onClick = onClick
                )
                .pointerHoverIcon(PointerIcon.Hand).fillMaxSize().padding(1.5.unit),
            gap = 1.5.unit
        ) {
            icon(4.25.unit)
            text()
        }
    }
}

@Composable
fun ProjectsList(model: WelcomeScreenModel) {
    Island(Modifier.fillMaxSize(), padding = PaddingValues(0.dp)) {
        // collectAsState recomposes this island whenever model.state emits. The project list is
        // read from state.value inside the LazyColumn block.
        val state: State<WelcomeScreenViewState> = model.state.collectAsState()
        // One list state is shared by the scrollbar adapter and the LazyColumn, so the scrollbar
        // follows and drives the list's scroll position.
        val lazyListState = rememberLazyListState()
        VerticalScrollable(
            scrollbarAdapter = rememberScrollbarAdapter(lazyListState),
            modifier = Modifier.fillMaxSize()
        ) {
            LazyColumn(state = lazyListState) {
                items(state.value.projects) { ProjectItem(it, onLaunchProject = model::launchProject) }
            }
        }
    }
}

@Composable
internal fun ProjectItem(
    project: FileSystemProject,
    modifier: Modifier = Modifier,
    onLaunchProject: (ProjectId) -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val indication = rememberDefaultIndication(1.unit)
    // Remembered per project and callback pair, so the click lambda that captures project.id is
    // rebuilt only when either of them changes.
    val onClick = remember(project, onLaunchProject) { { onLaunchProject(project.id) } }
    Row(
        modifier
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                onClick = onClick
            )
            .pointerHoverIcon(PointerIcon.Hand).fillMaxWidth()
            .padding(start = 2.unit, end = 0.5.unit, top = 1.5.unit, bottom = 1.5.unit)
    ) {
        // getDefault receives true in a dark theme, since isLight is false there. If the icon set
        // has no image for that theme, the avatar built from the project name and path is used
        // instead.
        val iconData = project.iconSet.getDefault(MaterialTheme.colors.isLight.not())
            ?.let { ProjectImageIconData(it) }
            ?: ProjectAvatarIconData(project.name, project.path.toString())
        // The fixed 4.unit box keeps every icon the same footprint and centered, whatever size the
        // image or avatar has.
        Box(Modifier.size(4.unit), contentAlignment = Alignment.Center) {
            ProjectIcon(iconData)
        }
        Spacer(Modifier.width(1.5.unit))
        // weight(1f) lets the name and path column take the remaining width, which pushes the menu
        // to the row's end.
        VerticalZebra(1.unit, Modifier.weight(1f)) {
            CompositionLocalProvider(LocalTextStyle provides ProjectItemNameTextStyle) {
                Text(project.name)
            }
            CompositionLocalProvider(
                LocalTextStyle provides ProjectItemPathTextStyle.copy(color = CrystalPalette.General.secondaryText.current)
            ) {
                Text(project.path.toString())
            }
        }
        Spacer(Modifier.width(0.5.unit))
        ProjectMenu(project)
    }
}

@Composable
private fun ProjectMenu(project: FileSystemProject) {
    val i18n = LocalI18n.current
    val osIntegrationManager = LocalOsIntegration.current
    // The label's {{fileManager}} placeholder is filled with the file manager name that the OS
    // integration reports.
    val menuItems = listOf(
        MenuItem(
            i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
            onClick = remember(osIntegrationManager, project) {
                { osIntegrationManager.openPath(project.path) }
            }
        )
    )
    // MoreIcon is the visible trigger that opens the menu.
    Menu(menuItems) { MoreIcon(null) }
}

/**
 * Shared label style for the action tiles: 13 sp, medium weight.
 */
internal val ProjectActionTextStyle = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.Medium
)

/**
 * In a project row the name is bold at 13 sp, while the path below it is 12 sp medium.
 */
private val ProjectItemNameTextStyle = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.Bold
)

private val ProjectItemPathTextStyle = TextStyle(
    fontSize = 12.sp,
    fontWeight = FontWeight.Medium
)
