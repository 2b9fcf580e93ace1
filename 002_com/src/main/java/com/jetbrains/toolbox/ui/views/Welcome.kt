/*
 * Builds a Compose welcome screen for one tool. The screen has a header card with the tool's icon,
 * name and version, an optional update button and an overflow menu. Below it are three equal
 * project-action tiles and a scrollable list fed with the recent projects grouped into date
 * sections. Each section reads the same WelcomeScreenModel and collects its state flow, so a model
 * change recomposes only the parts that read it; clicks are forwarded to model methods. Translated
 * strings come from LocalI18n, back navigation from LocalNavigator and file-manager access from
 * LocalOsIntegration, all read as composition locals.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.ProjectId
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.ui.GATEWAY_HOVER_BACKGROUND as GATEWAY_DEFAULT_HOVER_BACKGROUND
import com.jetbrains.toolbox.ui.GATEWAY_SECONDARY_TEXT_COLOR
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.MoreIconHoverIndication
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.projects.ProjectIcon as GatewayProjectIcon
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewHeadless
import com.jetbrains.toolbox.ui.components.layout.VerticalScrollable
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.ItemIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.DefaultScrollbarPaddings as defaultScrollbarPaddings

/**
 * Left public, while the two project-item styles below are private to this file; 13sp at medium
 * weight.
 */
val ProjectActionTextStyle = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.Medium,
)

/**
 * Installed as LocalTextStyle around the project name, so bold weight sets the name apart from the
 * 12sp path under it.
 */
private val ProjectItemNameTextStyle = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.Bold,
)

/**
 * Has no color of its own; ProjectItem adds the secondary text color through copy at the point of
 * use, so the color follows the current composition.
 */
private val ProjectItemPathTextStyle = TextStyle(
    fontSize = 12.sp,
    fontWeight = FontWeight.Medium,
)

/**
 * Stacks header card, action tiles and project list top to bottom with a 1-unit gap; the call
 * order here is the visual order, and ProjectsList fills whatever height is left.
 */
@Composable
fun Welcome(
    model: WelcomeScreenModel
) {
    GatewayViewHeadless {
        VerticalZebra(
            spacing = 1.unit,
        ) {
            ToolCard(model)

            ProjectActions(model)

            ProjectsList(
                model = model,
            )
        }
    }
}


@Composable
fun ToolCard(
    model: WelcomeScreenModel,
) {
    val i18n = LocalI18n.current
    // collectAsState subscribes to the model's state so this card recomposes when name, version or
    // update info change; the by delegate reads the latest value.
    val state by model.state.collectAsState()

    // End padding is only 0.25 unit, against 2 at the start, so the trailing menu icon sits close
    // to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(
                start = 2.unit,
                top = 2.5.unit,
                end = 0.25.unit,
                bottom = 2.5.unit
            ),
    ) {

        // requiredSize keeps the icon at 4.75 units even when the parent offers less room.
        ImageFromData(state.icon, Modifier.requiredSize(4.75.unit))
        Spacer(Modifier.width(1.5.unit))
        // weight(1f) gives the name/version column all leftover width, which pushes the update
        // button and menu to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = state.toolName,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
            Text(
                text = state.toolVersion,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
            )
        }
        Spacer(Modifier.width(1.5.unit))
        // Button and its spacer appear only when toolUpdate is non-null; enabled comes separately
        // from canBeUpdated, so a known update can show as a disabled button.
        state.toolUpdate?.let {
            Button(
                text = i18n.tr("Update"),
                onClick = model::update,
                enabled = state.canBeUpdated,
                primary = true
            )

            Spacer(Modifier.width(0.5.unit))
        }
        ToolMenu(model)
    }

}

@Composable
private fun ToolMenu(
    model: WelcomeScreenModel,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    val state by model.state.collectAsState()
    // Entries are added in display order, with MenuDelimiter separating the navigation, IDE and
    // version groups.
    val items = buildList {
        add(
            MenuItem("Back", onClick = navigator::back)
        )
        add(MenuDelimiter())
        add(MenuItem(i18n.tr("Customize IDE"), onClick = model::customizeIde))
        add(MenuItem(i18n.tr("Plugins"), onClick = model::plugins))
        add(MenuItem(i18n.tr("Learn"), onClick = model::learn))
        add(MenuDelimiter())
        add(MenuItem(i18n.tr("Settings"), onClick = model::settings))
        add(MenuItem(i18n.tr("What's new"), onClick = model::whatsNew))
        add(MenuItem(i18n.tr("Other versions"), onClick = model::otherVersions))
        add(MenuDelimiter())
        // Update and Skip both show the version name of toolUpdate's build; when toolUpdate is
        // null both are absent. If only toolDowngrade is set, the group ends up with just the
        // Downgrade entry before Uninstall.
        state.toolUpdate?.let {
            add(
                MenuItem(
                    text = i18n.tr("Update to {{version}}", "version" to it.build.version.name),
                    onClick = model::update
                )
            )
            add(
                MenuItem(
                    text = i18n.tr("Skip {{version}}", "version" to it.build.version.name),
                    onClick = model::skipUpdate
                )
            )
        }
        state.toolDowngrade?.let {
            add(
                MenuItem(
                    text = i18n.tr("Downgrade to {{version}}", "version" to it.build.version.name),
                    onClick = model::downgrade
                )
            )
        }
        // Uninstall is always added last and flagged danger, whatever the update state.
        add(
            MenuItem(
                text = i18n.tr("Uninstall…"),
                danger = true,
                onClick = model::uninstall
            )
        )

    }


    // The MoreIcon content acts as the trigger that opens the item list, with hover feedback from
    // MoreIconHoverIndication.
    Menu(
        items,
        indication = MoreIconHoverIndication(),
    ) {
        MoreIcon()
    }
}

/**
 * height(IntrinsicSize.Max) sizes the row to its tallest tile, and each tile uses fillMaxHeight,
 * so all three tiles stay equally tall even when one label wraps to more lines.
 */
@Composable
fun ProjectActions(
    model: WelcomeScreenModel,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    HorizontalZebra(
        spacing = 1.unit,
        modifier = modifier.height(IntrinsicSize.Max)
    ) {
        // The icon lambda receives its height from ProjectAction instead of fixing it here, so
        // every tile's icon gets the same size.
        ProjectAction(
            icon = { height ->
                NewProjectIcon(
                    Modifier.height(height)
                )
            },
            text = {
                ActionText(i18n.tr("New Project"))
            },
            onClick = { model.newProject() }
        )

        ProjectAction(
            icon = { height ->
                CloneProjectIcon(
                    Modifier.height(height)
                )
            },
            text = {
                ActionText(i18n.tr("Clone Repository"))
            },
            onClick = { model.cloneRepository() }
        )

        ProjectAction(
            icon = { height ->
                OpenProjectIcon(
                    Modifier.height(height)
                )
            },
            text = {
                ActionText(i18n.tr("Open Project Folder"))
            },
            onClick = { model.openProject() }
        )

    }
}

/**
 * Needs a RowScope receiver to use weight(1f); with three tiles each weighted 1 they split the row
 * width into equal thirds. The Island has zero padding, so the clickable area and hover highlight
 * cover the whole tile.
 */
@Composable
private fun RowScope.ProjectAction(
    icon: @Composable (height: Dp) -> Unit,
    text: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Island(
        padding = PaddingValues(),
        modifier = modifier.weight(1f).fillMaxHeight(),
    ) {
        VerticalZebra(
            spacing = 1.5.unit,
            modifier = Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ItemIndication(GATEWAY_DEFAULT_HOVER_BACKGROUND, islandCornerRadius),
                    role = Role.Button,
                    onClick = onClick,
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .fillMaxSize()
                .padding(1.5.unit),
        ) {
            icon(4.unit)

            text()
        }
    }
}

@Composable
fun ProjectsList(
    model: WelcomeScreenModel
) {
    Island(
        padding = PaddingValues(),
        modifier = Modifier.fillMaxSize(),
    ) {

        // Needed to turn the start and end scrollbar paddings into concrete values for the current
        // left-to-right or right-to-left direction.
        val layoutDirection = LocalLayoutDirection.current

        val state by model.state.collectAsState()

        // One list state is shared by the scrollbar adapter and the list content, so the scrollbar
        // follows the list's scroll position.
        val lazyListState = rememberLazyListState()

        // The same padding goes to both VerticalScrollable and the list content, keeping scroll
        // container and items aligned.
        val contentPadding = PaddingValues(1.unit)
        VerticalScrollable(
            state = rememberScrollbarAdapter(lazyListState),
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            scrollbarPadding = PaddingValues(
                start = defaultScrollbarPaddings.calculateStartPadding(layoutDirection),
                top = defaultScrollbarPaddings.calculateTopPadding(),
                end = defaultScrollbarPaddings.calculateEndPadding(layoutDirection),
                bottom = defaultScrollbarPaddings.calculateBottomPadding(),
            ),
        ) {
            // Each recomposition passes the latest recentProjectsByDateSections from the collected
            // state, together with the model for item actions.
            projectsListContent(
                state = lazyListState,
                contentPadding = contentPadding,
                recentProjectsByDateSections = state.recentProjectsByDateSections,
                model = model,
            )
        }

    }
}

/**
 * One clickable project row. A click reports project.id through onLaunchProject rather than
 * calling the model directly, and the hover highlight is rounded by 1 unit.
 */
@Composable
fun ProjectItem(
    project: FileSystemProject,
    modifier: Modifier = Modifier,
    onLaunchProject: (ProjectId) -> Unit
) {


    Row(
        modifier = modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ItemIndication(GATEWAY_DEFAULT_HOVER_BACKGROUND, 1.unit),
            ) {
                onLaunchProject(project.id)
            }
            .pointerHoverIcon(PointerIcon.Hand)
            .fillMaxWidth()
            .padding(
                start = 2.unit,
                top = 1.5.unit,
                end = 0.5.unit,
                bottom = 1.5.unit
            ),
    ) {
        // The negated isLight flag is passed, so getDefault is asked for the dark variant when the
        // theme is dark.
        val icon = project.iconSet.getDefault(!MaterialTheme.colors.isLight)
        // The path string is the seed, so two projects with the same name but different folders
        // get different seeds.
        ProjectIcon(
            name = project.name,
            seed = project.path.toString(),
            icon = icon,
        )
        Spacer(Modifier.width(1.5.unit))
        VerticalZebra(
            spacing = 1.unit,
            modifier = Modifier.weight(1f)
        ) {
            // Text inside picks up the bold name style from LocalTextStyle without any per-call
            // styling.
            CompositionLocalProvider(
                LocalTextStyle provides ProjectItemNameTextStyle,
            ) {
                projectItemName(project)
            }
            CompositionLocalProvider(
                LocalTextStyle provides ProjectItemPathTextStyle.copy(color = GATEWAY_SECONDARY_TEXT_COLOR.current),
            ) {
                projectItemPath(project)
            }
        }
        Spacer(Modifier.width(0.5.unit))
        ProjectMenu(project)
    }

}

/**
 * Holds a single entry whose label names the platform's file manager and which opens the project's
 * folder through the OS integration.
 */
@Composable
private fun ProjectMenu(
    project: FileSystemProject
) {
    val i18n = LocalI18n.current
    val osIntegrationManager = LocalOsIntegration.current

    val items = listOf(
        MenuItem(
            text = i18n.tr(
                "Show in {{fileManager}}",
                "fileManager" to osIntegrationManager.fileManagerName
            ),
            onClick = {
                osIntegrationManager.openPath(project.path)
            }),
    )


    Menu(
        items,
        indication = MoreIconHoverIndication(),
    ) {
        MoreIcon()
    }
}

/**
 * Places the icon in a fixed 4-unit box, centered; the modifier argument is applied to the inner
 * icon, not the box, so callers can change the icon without moving the row layout.
 */
@Composable
private fun ProjectIcon(
    name: String,
    seed: String,
    modifier: Modifier = Modifier,
    icon: ImageData? = null,

    ) {
    Box(Modifier.size(4.unit), contentAlignment = Alignment.Center) {
        GatewayProjectIcon(
            name = name,
            seed = seed,
            modifier = modifier,
            icon = icon,
        )
    }
}
