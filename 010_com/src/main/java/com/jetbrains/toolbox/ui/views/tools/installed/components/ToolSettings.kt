/*
 * Renders the settings panel for one installed tool from an InstalledToolSettingsViewState and
 * sends user changes to InstalledToolMetaViewModel callbacks. The auto-update, "Update to" and
 * keep-using controls appear only when their state allows it. Uninstalling takes two steps: the
 * link logs a statistics event and stores pending info in remembered state, which feeds
 * UninstallToolDialog. Confirming the dialog clears that state, calls model.uninstall() and then
 * navigates back.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.geometry.unit

@Composable
fun InstalledToolSettings(settings: InstalledToolSettingsViewState, model: InstalledToolMetaViewModel) {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  // Stays null until the Uninstall link is clicked; dismissing or confirming the dialog resets it
  // to null.
  var uninstallingToolState by remember { mutableStateOf<NewToolUninstallInfo?>(null) }

  // The state is cleared before model.uninstall() and navigator.back(), so the dialog receives
  // null again after confirmation.
  UninstallToolDialog(info = uninstallingToolState, dismissRequest = {
    uninstallingToolState = null
  }, canUninstallToolByChannelId = model::canUninstall, uninstallToolRequest = {
    uninstallingToolState = null
    model.uninstall()
    navigator.back()
  })

  settings.apply {
    // Applies a 400 ms input delay to every field in this block; the Uninstall link below sits
    // outside it and does not get the delay.
    CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
      InstallLocationField(installLocation)
      if (readyToUpdate) {
        // The toggle is editable only while the value is not locked, and a locked value also shows
        // the admin description under the label.
        BooleanPreference(
          installUpdatesAutomatically.value,
          !installUpdatesAutomatically.isLocked,
          model::onInstallUpdatesAutomatically,
          label = { labelModifier ->
            TextWithContextHelp(
              i18n.tr("Install updates automatically"),
              helpLink = i18n.tr("More on the restricted status"),
              modifier = labelModifier,
              description = if (installUpdatesAutomatically.isLocked) {
                { ProvidedByAdminDescription() }
              }
              else {
                null
              }
            )
          }
        )
      }
      if (updateToOptions.isNotEmpty()) {
        Field(title = { Label(i18n.tr("Update to")) }, content = {
          updateOptionsContent(settings, model)
        })
      }

      // Shown only when a version name is present, and that name is inserted into the label.
      keepUsingVersionName?.let {
        BooleanPreference(
          label = i18n.tr("Keep using {{version}}", "version" to it),
          tooltip = i18n.tr("Ignore updates after the current version"),
          field = keepUsingVersionToggle,
          onValueChange = model::onKeepUsingVersionToggle)
      }

      ConfigurationSection(props = configurationSection, model = model)
    }
  }


  // Logs a mouse-driven UNINSTALL event, then opens the dialog for this channel using the title
  // from the model's current state.
  LinkButton(text = i18n.tr("Uninstall…"), modifier = Modifier.padding(
    start = APP_HORIZONTAL_PADDING, top = 3.unit
  ), danger = true, onClick = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
      action = FusEnums.UIAction.UNINSTALL
      generator = FusEnums.UIGenerator.MOUSE
    }
    uninstallingToolState = NewToolUninstallInfo(channelId = settings.channelId,
                                                 toolTitle = model.state.value.title)
  })
}
