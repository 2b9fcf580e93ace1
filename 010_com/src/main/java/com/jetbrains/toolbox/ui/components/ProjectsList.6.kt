/*
 * Builds the actions menu for one project in a Compose UI: a hide action, an optional
 * show-in-file-manager action and, when there are several launch methods, a labelled list for
 * picking one. Clicks go back to ProjectListViewModel, which holds the hidden flag and the chosen
 * launch method, while the menu keeps no state of its own. All entries are put into one flat list
 * and passed to ItemMenu in display order.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.InstalledToolLaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Checkmark

// Dropdown menu of a project: hiding it, showing it in the file manager, and the launch
// methods to open it with (only when there is more than one).
@Composable
private fun ProjectMenu(model: ProjectListViewModel, project: FileSystemProjectViewState) {
  val i18n = LocalI18n.current

  // With zero or one launch method there is nothing to choose, so the delimiter, the label and the
  // method rows are all left out.
  val customizeRow = if (project.launchMethods.count() > 1) {
    listOf(
      MenuDelimiter(),
      MenuItem(
        title = i18n.tr("Open with:"),
        isLabel = true,
      ),
    ) +
            project.launchMethods.mapIndexed { index, tool ->
              // The first launch method is the current default one
              val default = index == 0
              MenuItem(
                onClick = when {
                  // The default row gets no click handler, and so does any method that is not an
                  // InstalledToolLaunchMethodViewState, since only those carry a launchMethodId.
                  default -> null
                  tool is InstalledToolLaunchMethodViewState -> {
                    { model.setCustomLaunchMethod(project.projectId, tool.launchMethodId) }
                  }
                  else -> null
                },
                title = tool.name,
                content = {
                  val alpha = if (default) ContentAlpha.medium else 1f
                  ImageFromData(tool.icon, Modifier.size(3.unit), "Icon", alpha)
                  Spacer(Modifier.width(1.unit))
                  Text(
                    text = tool.name,
                    modifier = Modifier.requiredWidth(192.dp),
                  )
                  Spacer(Modifier.width(1.unit))
                  val modifier = Modifier.size(2.unit)
                  if (default) {
                    // Non-default rows get a Spacer of the same size instead, so all rows stay
                    // aligned.
                    Icon(Icon.Checkmark, "Selected", modifier)
                  } else
                    Spacer(modifier)
                },
              )
            }
  } else emptyList()

  // The text goes into a val because both the title and the hotkey row use it.
  val hideDropdownItemText = i18n.tr("Hide project from Toolbox App")
  val hideDropdownItem = MenuItem(
    onClick = {
      model.markHidden(project.projectId, true)
    },
    title = hideDropdownItemText,
    content = {
      MenuItemWithHotkey(hideDropdownItemText, ProjectHide)
    },
  )

  val osm = LocalOsIntegration.current

  // A null path makes this null, and listOfNotNull then drops the entry.
  val openInFileManager = project.path?.let {
    MenuItem(
      title = i18n.tr("Show in {{fileManager}}", "fileManager" to osm.fileManagerName),
      onClick = { osm.openPath(it) },
    )
  }

  // For example, a project with a path and three launch methods gives hide, show, delimiter, label
  // and then three method rows.
  ItemMenu(
    i18n.tr("Project actions"),
    listOfNotNull(hideDropdownItem, openInFileManager) + customizeRow,
  )
}
