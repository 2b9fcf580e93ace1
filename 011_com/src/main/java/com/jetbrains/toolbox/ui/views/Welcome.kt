/*
 * Builds the welcome screen for one installed tool. It has a header card with the tool's icon,
 * name, version, an optional update button and an overflow menu, then a row of three project
 * actions, then a scrollable list of projects. Every section reads the same WelcomeScreenModel by
 * collecting its state, so the UI recomposes when that state changes. Clicks go to model methods,
 * or to the navigator and OS integration taken from composition locals. Welcome stacks the
 * sections in order, and ProjectItem, ProjectIcon and ProjectMenu draw each list entry.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter2
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.ProjectId
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewHeadless
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.rememberItemIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Label style for the three action tiles in ProjectActions; internal, so other files in the module
 * can reuse it.
 */
internal val ProjectActionTextStyle = TextStyle(
  fontSize = 13.sp,
  fontWeight = FontWeight.Medium
)
private val ProjectItemNameTextStyle = TextStyle(
  fontSize = 13.sp,
  fontWeight = FontWeight.Bold
)
/**
 * Has no color of its own; ProjectItem adds the secondary text color with copy when it uses this
 * style.
 */
private val ProjectItemPathTextStyle = TextStyle(
  fontSize = 12.sp,
  fontWeight = FontWeight.Medium
)

/**
 * The call order below sets the top-to-bottom order of the screen: header card, action tiles, then
 * the project list, each spaced one unit apart.
 */
@Composable
fun Welcome(
  model: WelcomeScreenModel
) {
  GatewayViewHeadless {
    VerticalZebra(
      spacing = 1.unit
    ) {
      ToolCard(model)
      ProjectActions(model)
      ProjectsList(model)
    }
  }
}

@Composable
internal fun ToolCard(
  model: WelcomeScreenModel
) {
  val i18n = LocalI18n.current
  // Reading state.value during composition subscribes this card, so a new icon, version or update
  // status redraws it.
  val state = model.state.collectAsState()
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 2.unit, top = 2.5.unit, end = 0.25.unit, bottom = 2.5.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    ImageFromData(
      image = state.value.icon,
      modifier = Modifier.requiredSize(4.75.unit)
    )
    Spacer(modifier = Modifier.width(1.5.unit))
    // weight(1f) gives the name column all width the icon, spacers, button and menu leave, so a
    // long tool name cannot push the menu off the row.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = state.value.toolName,
        fontSize = 20.sp,
        lineHeight = 24.sp,
        fontWeight = FontWeight.SemiBold
      )
      Text(
        text = state.value.toolVersion,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp
      )
    }
    Spacer(modifier = Modifier.width(1.5.unit))
    // The button appears only while toolUpdate is non-null, but canBeUpdated enables it
    // separately, so it can be shown disabled; the spacer after it is added only together with the
    // button.
    if (state.value.toolUpdate != null) {
      Button(
        text = i18n.tr("Update"),
        enabled = state.value.canBeUpdated,
        isDefault = true,
        onClick = model::update
      )
      Spacer(modifier = Modifier.width(0.5.unit))
    }
    ToolMenu(model)
  }
}

@Composable
private fun ToolMenu(
  model: WelcomeScreenModel
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  val state = model.state.collectAsState()
  // The item list is rebuilt on every recomposition from current state. For example, with an
  // update and no downgrade the menu ends with Update to, Skip, and then Uninstall; with neither,
  // only Uninstall follows the last delimiter.
  Menu(
    items = buildList {
      add(MenuItem(
        text = "Back",
        onClick = navigator::back
      ))
      add(MenuDelimiter())
      add(MenuItem(
        text = i18n.tr("Customize IDE"),
        onClick = { model.customizeIde() }
      ))
      add(MenuItem(
        text = i18n.tr("Plugins"),
        onClick = { model.plugins() }
      ))
      add(MenuItem(
        text = i18n.tr("Learn"),
        onClick = { model.learn() }
      ))
      add(MenuDelimiter())
      add(MenuItem(
        text = i18n.tr("Settings"),
        onClick = { model.settings() }
      ))
      add(MenuItem(
        text = i18n.tr("What's new"),
        onClick = { model.whatsNew() }
      ))
      add(MenuItem(
        text = i18n.tr("Other versions"),
        onClick = { model.otherVersions() }
      ))
      add(MenuDelimiter())
      // The offered build's version name fills the {{version}} placeholder in both labels.
      state.value.toolUpdate?.let { toolUpdate ->
        add(MenuItem(
          text = i18n.tr("Update to {{version}}", "version" to toolUpdate.build.version.name),
          onClick = { model.update() }
        ))
        add(MenuItem(
          text = i18n.tr("Skip {{version}}", "version" to toolUpdate.build.version.name),
          onClick = { model.skipUpdate() }
        ))
      }
      state.value.toolDowngrade?.let { toolDowngrade ->
        add(MenuItem(
          text = i18n.tr("Downgrade to {{version}}", "version" to toolDowngrade.build.version.name),
          onClick = { model.downgrade() }
        ))
      }
      // Always the last entry and flagged destructive, whatever update or downgrade entries come
      // before it.
      add(MenuItem(
        text = i18n.tr("Uninstall…"),
        isDestructive = true,
        onClick = { model.uninstall() }
      ))
    }
  ) {
    // The menu's trigger shows only an ellipsis.
    Text("…")
  }
}

@Composable
internal fun ProjectActions(
  model: WelcomeScreenModel,
  modifier: Modifier = Modifier
) {
  val i18n = LocalI18n.current
  // IntrinsicSize.Max, together with fillMaxHeight in each tile, makes all three tiles as tall as
  // the tallest; if one label wraps to two lines, the other two stretch to match.
  HorizontalZebra(
    modifier = modifier.height(IntrinsicSize.Max),
    spacing = 1.unit
  ) {
    ProjectAction(
      icon = { size ->
        NewProject(size)
      },
      text = {
        Text(
          text = i18n.tr("New Project"),
          style = ProjectActionTextStyle
        )
      },
      onClick = { model.newProject() }
    )
    ProjectAction(
      icon = { size ->
        OpenProject(size)
      },
      text = {
        Text(
          text = i18n.tr("Open Project"),
          style = ProjectActionTextStyle
        )
      },
      onClick = { model.openProject() }
    )
    ProjectAction(
      icon = { size ->
        Clone(size)
      },
      text = {
        Text(
          text = i18n.tr("Get from VCS"),
          style = ProjectActionTextStyle
        )
      },
      onClick = { model.getFromVcs() }
    )
  }
}

/**
 * A RowScope extension so it can use weight; with weight 1f on each of the three tiles they share
 * the row width equally.
 */
@Composable
private fun RowScope.ProjectAction(
  icon: @Composable (size: Dp) -> Unit,
  text: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  Island(
    modifier = modifier
      .weight(1f)
      .fillMaxHeight(),
    padding = PaddingValues()
  ) {
    // Remembered so hover and press state survive recomposition instead of resetting.
    val interactionSource = remember { MutableInteractionSource() }
    // clickable comes before padding, so the whole tile, padding included, is the click target,
    // and the indication uses the island corner radius to match the tile's shape.
    VerticalZebra(
      modifier = Modifier
        .clickable(
          interactionSource = interactionSource,
          indication = rememberItemIndication(islandCornerRadius),
          role = Role.Button,
          onClick = onClick
        )
        .pointerHoverIcon(PointerIcon.Hand)
        .fillMaxSize()
        .padding(1.5.unit),
      spacing = 1.5.unit
    ) {
      // Each icon lambda gets 4.25 units as its size.
      icon(4.25.unit)
      text()
    }
  }
}

@Composable
internal fun ProjectsList(
  model: WelcomeScreenModel
) {
  Island(
    modifier = Modifier.fillMaxSize(),
    padding = PaddingValues()
  ) {
    val state = model.state.collectAsState()
    // One list state drives both the LazyColumn and the scrollbar adapter, which keeps the
    // scrollbar in step with the list.
    val listState = rememberLazyListState()
    VerticalScrollable(
      rememberScrollbarAdapter2(listState),
      Modifier.fillMaxSize()
    ) {
      LazyColumn(
        state = listState
      ) {
        // No key is given, so rows are identified by position; an empty projects list shows an
        // empty island.
        items(state.value.projects) { item ->
          ProjectItem(
            project = item,
            onLaunchProject = model::launchProject
          )
        }
      }
    }
  }
}

@Composable
internal fun ProjectItem(
  project: FileSystemProject,
  modifier: Modifier = Modifier,
  onLaunchProject: (ProjectId) -> Unit,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // As in ProjectAction, clickable precedes padding, so the whole row, padding included, launches
  // the project.
  Row(
    modifier = modifier
      .clickable(
        interactionSource = interactionSource,
        indication = rememberItemIndication(1.unit),
        onClick = {
          onLaunchProject(project.id)
        }
      )
      .pointerHoverIcon(PointerIcon.Hand)
      .fillMaxWidth()
      .padding(start = 2.unit, top = 1.5.unit, end = 0.5.unit, bottom = 1.5.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    // The path string is passed as the seed. getDefault gets true when the theme is not light,
    // picking the icon for the current light or dark theme.
    ProjectIcon(
      project.name,
      project.path.toString(),
      icon = project.iconSet.getDefault(!MaterialTheme.colors.isLight)
    )
    Spacer(modifier = Modifier.width(1.5.unit))
    VerticalZebra(
      modifier = Modifier.weight(1f),
      spacing = 1.unit
    ) {
      // Providing LocalTextStyle styles the Text without a style argument.
      CompositionLocalProvider(LocalTextStyle provides ProjectItemNameTextStyle) {
        Text(
          text = project.name
        )
      }
      // The color is read through .current at composition, so it follows the active palette.
      CompositionLocalProvider(
        LocalTextStyle provides ProjectItemPathTextStyle.copy(
          color = CrystalPalette.General.secondaryText.current
        )
      ) {
        Text(
          text = project.path.toString()
        )
      }
    }
    Spacer(modifier = Modifier.width(0.5.unit))
    ProjectMenu(project)
  }
}

@Composable
private fun ProjectIcon(
  name: String,
  seed: String,
  modifier: Modifier = Modifier,
  icon: ImageData? = null
) {
  // The slot is fixed at 4 units with the icon centered; the caller's modifier goes to the inner
  // icon, not this box.
  Box(
    modifier = Modifier.size(4.unit),
    contentAlignment = Alignment.Center
  ) {
    // The fully qualified name selects the projects component instead of this same-named private
    // function, which the call would otherwise resolve to.
    com.jetbrains.toolbox.ui.components.projects.ProjectIcon(
      icon = icon,
      name = name,
      seed = seed,
      modifier = modifier
    )
  }
}

@Composable
private fun ProjectMenu(
  project: FileSystemProject
) {
  val i18n = LocalI18n.current
  // Supplies both the file manager's display name for the label and the openPath action.
  val osIntegrationManager = LocalOsIntegration.current
  // The only entry opens the project's path in the system file manager.
  Menu(
    items = listOf(
      MenuItem(
        text = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
        onClick = { osIntegrationManager.openPath(project.path) }
      )
    )
  ) {
    Text("…")
  }
}
