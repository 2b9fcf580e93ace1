/*
 * Renders the settings screen for one installed tool. It shows an optional install location field,
 * update preferences, a configuration section and, when allowed, an uninstall button. A remembered
 * nullable state links the button to the uninstall dialog: the button fills it, and the dialog
 * receives it as its preselected tool. Confirming in the dialog clears that state, asks the model
 * to uninstall, then navigates back. Every preference change is forwarded to the view model
 * through remembered method references.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.ToolQualitySetting
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun InstalledToolSettings(settings: InstalledToolSettingsViewState,
                          model: InstalledToolMetaViewModel,
                          scrollableColumnPaddings: PaddingValues = PaddingValues(1.unit, 2.5.unit)) {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // Tool waiting for uninstall confirmation; null means the dialog has no preselected tool, and
  // only the uninstall button sets it.
  val uninstallingToolState = remember { mutableStateOf<NewToolUninstallInfo?>(null) }
  // Remembered without keys, so the same reset lambda is reused on every recomposition and shared
  // by the confirm path and onDismiss.
  val closeUninstallDialog = remember { { uninstallingToolState.value = null } }
  UninstallToolDialog(
      locallyPreselectedTool = uninstallingToolState.value,
      canUninstall = remember(model) { model::canUninstall },
      onUninstallConfirmed = remember(model, navigator) {
        {
          // The pending tool is cleared before uninstalling, so the dialog no longer holds it once
          // navigation leaves this screen.
          closeUninstallDialog()
          model.uninstall()
          navigator.back()
        }
      },
      onDismiss = closeUninstallDialog
  )

  ScrollableColumn(paddingValues = scrollableColumnPaddings) {
    // Debounce text inputs of the settings fields
    CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
      // The field is drawn only when the view state carries an install location.
      settings.installLocation?.let { InstallLocationField(it) }
      settings.updateMetadata?.let { metadata ->
        if (metadata.readyToUpdate) {
          BooleanPreference(
              value = metadata.installUpdatesAutomatically.value,
              enabled = !metadata.installUpdatesAutomatically.isLocked,
              onChange = remember(model) { model::toAutoUpdateChange },
              label = {
                TextWithContextHelp(
                    text = i18n.tr("Update the tool automatically"),
                    linkText = i18n.tr("More on the restricted status"),
                    modifier = it,
                    contextHelp = if (metadata.installUpdatesAutomatically.isLocked) {
                      {
                        Text(
                            LocalI18n.current.tr(
                                "This feature is turned on by default and can be disabled for all tools in Toolbox App settings."
                            )
                        )
                      }
                    } else null
                )
              }
          )
        }

        // The selection is found by matching each option's order against the stored value. With
        // orders 0, 1 and 2 and a stored value of 1, the second option is chosen; with no match,
        // selectedItem is null. The onChange callback sends back option.order, so the selection
        // always round-trips through order.
        val selectedOption = metadata.updateToOptions.firstOrNull { it.order == metadata.selectedUpdateToOption }
        ToolQualitySetting(
            items = metadata.updateToOptions,
            selectedItem = selectedOption,
            onChange = remember(model) {
              { option: InstalledToolSettingsViewState.UpdateOption -> model.onSelectedUpdateToOption(option.order) }
            }
        )
        // This toggle appears only when a version name exists, and that name is substituted into
        // the label.
        metadata.keepUsingVersionName?.let { keepUsingVersionName ->
          BooleanPreference(
              label = i18n.tr("Keep using {{version}}", "version" to keepUsingVersionName),
              contextHelpText = i18n.tr("Ignore updates after the current version"),
              value = metadata.keepUsingVersionToggle,
              onChange = remember(model) { model::onKeepUsingVersionChange }
          )
        }
      }
      // Stays inside the delay provider, so its inputs get the same debounce, while the uninstall
      // button below does not.
      ConfigurationSection(settings.configurationSection, model)
    }
    // The button is present only when uninstalling is allowed, and it is clickable only while
    // settings.isIdle is true.
    if (settings.uninstallationAllowed) {
      Button(
          i18n.tr("Uninstall…"),
          modifier = Modifier
              .padding(
                  start = DefaultFieldPaddings.calculateStartPadding(
                      LocalLayoutDirection.current
                  ),
                  top = 3.unit
              )
              .testTag("uninstallButton"),
          enabled = settings.isIdle,
          destructive = true,
          onClick = remember(statisticsManager, model, settings) {
            {
              // A usage counter is logged for a mouse-driven uninstall before the dialog is
              // opened.
              statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                action = FusEnums.UIAction.UNINSTALL
                generator = FusEnums.UIGenerator.MOUSE
              }
              // The lambda is re-remembered when settings change, so channelId comes from the
              // current state; the title is read from the model's state at click time.
              uninstallingToolState.value = NewToolUninstallInfo(
                  channelId = settings.channelId,
                  currentInstalledToolName = model.state.value.title
              )
            }
          }
      )
    }
  }
}
