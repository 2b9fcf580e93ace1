/*
 * Renders a settings block that confirms and starts cleanup of old backups and shows disk-usage
 * status. A remembered flag controls the confirmation dialog and is handed to the idle content.
 * Confirming closes the dialog and calls model.cleanBackups(), and the box fades between removing
 * and idle views based on state.diskUsage.removingPreviousVersions.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

class ToolsSectionLambda(private val i18n: I18n,
                         private val model: SettingsViewModel.Tools,
                         private val state: SettingsViewState.Tools,
                         private val humanizedBackupDiskUsage: String) {

  @Composable
  operator fun ColumnScope.invoke() {
    // Remembered so the flag survives recomposition; it starts false, so no dialog appears on
    // first display.
    val showRemovePreviousDialog = remember { mutableStateOf(false) }

    if (showRemovePreviousDialog.value) {
      Dialog(
        i18n.tr("Remove"),
        {
          // The flag is cleared before cleanup starts, so the dialog closes on confirm whatever
          // cleanBackups does.
          showRemovePreviousDialog.value = false
          model.cleanBackups()
        },
        cancelCaption = i18n.tr("Cancel"),
        onSecondaryButtonClicked = remember { { showRemovePreviousDialog.value = false } },
        content = ToolsSectionDialogContent(i18n)
      )
    }

    // The two children fade on opposite conditions, so only one is meant to show at a time; the
    // minimum height keeps the box from collapsing while one fades out.
    Box(modifier = Modifier.heightIn(min = 3.unit), contentAlignment = Alignment.CenterStart) {

      FastFadeInOut(visible = state.diskUsage.removingPreviousVersions, content = ToolsSectionRemovingContent(i18n))

      FastFadeInOut(visible = !state.diskUsage.removingPreviousVersions,
        content = ToolsSectionNotRemovingContent(i18n, humanizedBackupDiskUsage, showRemovePreviousDialog))
    }
  }

}
