/*
 * Renders one row of a tool's version grid in Compose: the version and build text, then either the
 * release date with an install button or "Installed" label, or the install progress, and finally a
 * menu. The application manager and i18n come from composition locals. A non-null progress on the
 * matched local entry picks the progress branch. Otherwise installed state is worked out from the
 * remote entry's installed builds. The install button reports its measured size and label through
 * onActionPositioned, while actionWidth sets the minimum width of the action area.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.HOVER_BACKGROUND
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit

// One tool version row: version and build text, the install or installed state,
// the install progress and the menu.
@Composable
private fun GridItem(
  availableVersion: RemoteFeedItem,
  availableTool: ApplicationManagerModelRemoteEntryModel,
  matchedInstalledTool: ApplicationManagerModelLocalEntryModel?,
  actionWidth: Dp,
  onActionPositioned: (IntSize, String) -> Unit,
  onItemInstall: (FusEnums.UIGenerator) -> Unit = ::defaultOnItemInstall) {
  val applicationManager = LocalApplicationManager.current
  val i18n = LocalI18n.current

  val progress = matchedInstalledTool?.progress
  val availableBuild = availableVersion.build

  // Recomputed only when progress or the count of installed builds changes; e.g. progress null and
  // installedBuilds containing this build gives true, but any non-null progress gives false.
  val alreadyInstalled by remember(
    progress,
    availableTool.installedBuilds.size
  ) { mutableStateOf(progress == null && availableTool.installedBuilds.contains(availableBuild)) }
  // Local to this row and used only to tint the background.
  var hoveredState by remember { mutableStateOf(false) }

  // The version whose build equals the tool's own feed item build is drawn semibold.
  val defaultInstallVersion = availableTool.feedItem.build == availableBuild

  Row(
    modifier = Modifier.hoverable(
      onEnter = { hoveredState = true },
      onExit = { hoveredState = false }
    ).background(
      color = if (hoveredState) HOVER_BACKGROUND.current else Color.Transparent
    ).fillMaxWidth().padding(vertical = 1.5.unit)
  ) {

    // weight(1f) gives this column all leftover width, which pushes the date, action and menu to
    // the row's end; alignByBaseline lines these sibling rows up on their text baseline.
    Row(
      modifier = Modifier.padding(
        end = 0.25.unit
      ).weight(1f).padding(
        start = APP_HORIZONTAL_PADDING
      )
        .alignByBaseline()
    ) {
      Column {
        Text(
          availableVersion.version,
          fontWeight = if (defaultInstallVersion) FontWeight.SemiBold else FontWeight.Normal,
        )
        Spacer(Modifier.height(0.75.unit))
        SecondaryText(
          availableBuild,
          style = MaterialTheme.typography.body3
        )
      }
    }

    if (progress == null) {
      // The release date is optional; when present it takes a fixed 14-unit column so dates line
      // up across rows.
      availableVersion.released?.let {
        SecondaryText(
          i18n.trd(it),
          modifier = Modifier.width(14.unit).alignByBaseline(),
          style = MaterialTheme.typography.body3
        )
      }
      // Both the label and the button get at least actionWidth, so the action column keeps one
      // width whichever state a row is in.
      Row(
        modifier = Modifier.widthIn(min = actionWidth).alignByBaseline(),
        horizontalArrangement = Arrangement.Center
      ) {
        if (alreadyInstalled) {
          Row(
            modifier = Modifier.heightIn(min = 3.unit).widthIn(min = actionWidth),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
          ) {
            SecondaryText(
              i18n.trc("Label indicating the version is already installed", "Installed"),
              style = MaterialTheme.typography.body2
            )
          }
        } else {
          val buttonText = i18n.tr("Install")
          // Clicking hands the version, callback, manager and build to installVersion.
          Button(
            buttonText,
            onClick = { installVersion(availableVersion, onItemInstall, applicationManager = applicationManager, availableBuild = availableBuild) },
            modifier = Modifier.widthIn(min = actionWidth).onGloballyPositioned {
              // Runs after each layout placement, so the size is reported again whenever the
              // button is re-laid out.
              onActionPositioned(it.size, buttonText)
            }.testTag("button $availableBuild")
          )
        }
      }
    }
    else {
      Row(
        modifier = Modifier.alignByBaseline(),
        horizontalArrangement = Arrangement.End
      ) {
        // Progress text is drawn in body2, the same style as the "Installed" label.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
          InstallProgress(progress)
        }
      }
    }

    // The menu is shown in both branches, in a box of MORE_ICON_SIZE with the app's horizontal
    // padding at the end.
    Row(
      modifier = Modifier.padding(
        start = 0.25.unit,
        end = APP_HORIZONTAL_PADDING
      ).size(MORE_ICON_SIZE),
      horizontalArrangement = Arrangement.End
    ) {
      GridMenu(availableVersion, availableTool, matchedInstalledTool)
    }
  }
}
