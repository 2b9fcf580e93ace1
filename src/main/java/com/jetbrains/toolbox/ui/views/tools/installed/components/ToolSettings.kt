/*
 * Renders the settings form for one installed tool from an InstalledToolSettingsViewState, and
 * routes each edit back through the InstalledToolMetaViewModel callbacks. Update controls appear
 * only when updates are allowed and update metadata exists. The uninstall button logs a usage
 * event and opens a confirmation dialog. That dialog's view model exists only while the dialog is
 * shown; confirming navigates back, while cancelling stays on the form.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.FormColumn
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.LocalFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.ToolQualitySetting
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.LocalOnInputEventDelay

@Composable
fun InstalledToolSettings(settings: InstalledToolSettingsViewState, model: InstalledToolMetaViewModel) {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  // Remembered so it survives recomposition; it resets to false if this composable leaves the
  // composition.
  var showUninstallToolDialog by remember { mutableStateOf(false) }
  if (showUninstallToolDialog) {
    // With no keys, this calls model.uninstall once each time the dialog appears. When the flag
    // turns false, the branch leaves composition and the remembered value is dropped, so reopening
    // the dialog requests a fresh view model.
    val viewModel = remember { model.uninstall(settings.channelId) }
    // Keyed on the view model, so release runs when this dialog instance leaves composition,
    // whether it was confirmed or cancelled.
    DisposableEffect(viewModel) {
      onDispose { viewModel.release() }
    }
    // Hiding the dialog triggers the release in the effect above; navigating back then leaves this
    // settings screen.
    UninstallToolDialog(viewModel, { // confirmed
      showUninstallToolDialog = false
      navigator.back()
    }) { // cancelled
      // Cancel runs first, while the view model is still live; the release follows once the flag
      // change removes the dialog.
      viewModel.cancel()
      showUninstallToolDialog = false
    }
  }
  FormColumn {
    // Applies a delay value of 400 only to the fields inside this provider; the uninstall button
    // below is outside it.
    CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
      settings.installLocation?.let {
        InstallLocationField(it) { Label(i18n.tr("Installation location")) }
      }
      // The whole update block is skipped unless updateAllowed is true and updateMetadata is
      // non-null. Inside it, only the auto-update toggle also needs readyToUpdate.
      if (settings.updateAllowed) settings.updateMetadata?.let { updateMetadata ->
        if (updateMetadata.readyToUpdate) {
          // When the setting is locked, the toggle is disabled and a lock help icon is added.
          // listOfNotNull drops the null, so an unlocked label has no icons.
          BooleanPreference(
            value = updateMetadata.installUpdatesAutomatically.value,
            enabled = !updateMetadata.installUpdatesAutomatically.isLocked,
            onChange = model::onInstallUpdatesAutomatically,
            label = { labelModifier ->
              TextWithContextHelp(
                i18n.tr("Update the tool automatically"),
                icons = listOfNotNull(
                  if (updateMetadata.installUpdatesAutomatically.isLocked) {
                    ContextHelpIcon(GenericImageKeys.Lock, i18n.tr("More on the restricted status")) { }
                  } else {
                    null
                  }
                ),
                modifier = labelModifier
              )
            }
          )
        }
        // The model receives the chosen option's order, not the option itself.
        ToolQualitySetting(
          updateMetadata.updateToOptions,
          updateMetadata.selectedUpdateToOption,
          { option ->
            model.onSelectedUpdateToOption(option.order)
          }
        )
        // Shown only when a version name is available to keep.
        updateMetadata.keepUsingVersionName?.let { keepUsingVersionName ->
          BooleanPreference(
            text = i18n.tr("Keep using {{version}}", "version" to keepUsingVersionName),
            description = i18n.tr("Ignore updates after the current version"),
            value = updateMetadata.keepUsingVersionToggle,
            onChange = model::onKeepUsingVersionToggle
          )
        }
      }
      ConfigurationSection(settings.configurationSection, model)
    }
    // The start padding uses the form's field padding, or the defaults when none is provided,
    // resolved for layout direction so the button lines up with the fields. The button is disabled
    // unless the state is idle.
    if (settings.uninstallationAllowed) Button(
      i18n.tr("Uninstall…"), Modifier.padding(
        start = (LocalFieldPaddings.current ?: DefaultFieldPaddings).calculateStartPadding(LocalLayoutDirection.current),
        top = 1.unit
      ).testTag("uninstallButton"),
      enabled = settings.isIdle,
    ) {
      // The click is logged as a mouse-generated uninstall action before the dialog opens.
      statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
        action = FusEnums.UIAction.UNINSTALL
        generator = FusEnums.UIGenerator.MOUSE
      }
      showUninstallToolDialog = true
    }
  }
}
