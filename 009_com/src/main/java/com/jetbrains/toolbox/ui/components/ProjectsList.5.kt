/*
 * Builds the dropdown menu for cloning a remote project with a locally available IDE. One internal
 * setting picks the source of the entries: installed tools from the tool manager's model, or local
 * and manual applications from the application manager state. Each entry's click starts a
 * coroutine that clones from the project's clone endpoint. A text-only heading item comes first in
 * the list, and a button toggles a remembered expanded flag to open the menu.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalProcessLauncher
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalToolManager
import kotlinx.coroutines.launch
import org.jetbrains.crystal.ButtonWithContent
import org.jetbrains.crystal.LocalTextStyles
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Caret

@Composable
private fun SpaceCloneMenu(
  project: RemoteProject,
  isAlreadyCloned: Boolean,
) {
  val applicationManager = LocalApplicationManager.current
  val toolManager = LocalToolManager.current
  val toolUpdateManagerModel by toolManager.model.collectAsState()
  val processLauncher = LocalProcessLauncher.current
  val settingsManager = LocalSettingsManager.current
  val settings by settingsManager.settings.collectAsState()

  // cloneable entries from the local and manual applications based on the IntelliJ platform
  val model = applicationManager.state.value
  // Local entries come before manual ones, in their original order. Applications without an
  // IntelliJ platform feed entry are dropped, and duplicates are kept.
  val oldCloneEntries = (model.local + model.manual).mapNotNull {
    if (it.feedItem.intelliJPlatform == null) {
      return@mapNotNull null
    }

    ToolEntryForCloning(
      applicationId = ApplicationIdAndChannel(it.feedItem.applicationType, it.channelId),
      name = it.name,
      icon = it.feedItem.icon,
    )
  }


  // Only states whose tool is an InstalledTool become entries. Any other tool state is skipped.
  val newCloneEntries = toolUpdateManagerModel.values
    .mapNotNull { state ->
      (state.tool as? InstalledTool)?.let { NewToolEntryForCloning(channel = state.channel, tool = it) }
    }

  val i18n = LocalI18n.current

  // The heading has text but no click handler, so it sits above the choices. Its wording depends
  // on whether the project was already cloned.
  val label = if (isAlreadyCloned) {
    i18n.tr("Clone again with:")
  } else {
    i18n.tr("Clone with:")
  }.let { listOf(MenuItem(it)) }

  // Both entry lists are built on every composition, but only the one chosen by the setting goes
  // into the menu.
  val items = label + if (settings.internal.useNewInstallLocation) {
    newCloneEntries.map { newCloneItem ->
      val text = displayNameWithVersion(newCloneItem.channel, newCloneItem.tool)
      MenuItem(
        onClick = {
          val defaultParameters = ToolParameters.of(newCloneItem.tool, newCloneItem.channel)
          settingsManager.launch {
            // A null configPath is passed, so no config path is chosen here.
            processLauncher.cloneProject(toolId = defaultParameters.toolId, buildNumber = defaultParameters.buildNumber,
                                         installLocation = defaultParameters.installLocation, configPath = null,
                                         sourceEndpoint = project.cloneEndpoint)
          }
        },
        text = text
      ) {
        Row {
          // Items on this path use ImageFromData with no content description. The other path uses
          // ImageFromDataUrl with the description "Icon".
          ImageFromData(
            additive = newCloneItem.tool.icon,
            contentDescription = null,
            modifier = Modifier.size(3.unit),
          )
          Spacer(modifier = Modifier.width(1.unit))
          Text(text = text)
        }
      }
    }
  }
  else
    oldCloneEntries.map { cloneItem ->
      MenuItem(
        onClick = {
          applicationManager.launch {
            // The application type and channel id stored in the entry identify which application
            // performs the clone.
            applicationManager.cloneProject(applicationType = cloneItem.applicationId.applicationType,
                                            channelId = cloneItem.applicationId.channelId, project = project)
          }
        },
        text = cloneItem.name,
      ) {
        ImageFromDataUrl(
          additive = cloneItem.icon,
          contentDescription = "Icon",
          modifier = Modifier.size(3.unit)
        )
        Spacer(modifier = Modifier.width(1.unit))
        Text(text = cloneItem.name)
      }
    }

  // Remembered so the open or closed state survives recomposition. The menu starts closed.
  val expanded = remember { mutableStateOf(false) }

  Menu(
    items = items,
    modifier = Modifier.testTag("Clone dropdown"),
    expanded = expanded,
    onDismiss = null,
  ) {
    // The toggle lambda is recreated only when the expanded state object changes. Each click flips
    // the value, so a second click closes the menu.
    val open = remember(expanded) { { expanded.value = !expanded.value } }
    ButtonWithContent(
      onClick = open,
      buttonPadding = PaddingValues(2.unit, 0.unit, 1.75.unit, 0.unit),
    ) {
      Text(
        style = LocalTextStyles.current.medium.copy(color = LocalContentColor.current),
        text = i18n.tr("Clone with...") + " " + Caret,
      )

    }
  }
}
