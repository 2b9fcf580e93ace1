/*
 * Renders the settings screen for one installed tool as a scrollable column holding the install
 * location, update options, a configuration section and an uninstall button, each shown only when
 * the view state allows it. User changes go to the model, and the state is read again on each
 * recomposition. Clicking uninstall logs a usage event and sets a remembered flag. While the flag
 * is set, an uninstall view model is created and a dialog is shown. Finishing the uninstall clears
 * the flag and navigates back, while dismissing only clears it.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.ToolQualitySetting
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import androidx.compose.runtime.rememberCoroutineScope

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.LocalOnInputEventDelay as localOnInputEventDelay
import org.jetbrains.crystal.geometry.unit

/**
 * The default paddings are 1 and 2.5 units. The value is nullable and is passed unchanged to
 * ScrollableColumn.
 */
@Composable
fun InstalledToolSettings(
    settings: InstalledToolSettingsViewState,
    model: InstalledToolMetaViewModel,
    scrollableColumnPaddings: PaddingValues? = PaddingValues(1.unit, 2.5.unit)
) {

    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // This flag is the only local state, and remember keeps it across recompositions. It decides
    // whether the dialog block below is composed.
    var showUninstallToolDialog by remember { mutableStateOf(false) }

    if (showUninstallToolDialog) {
        val scope = rememberCoroutineScope()
        // Without remember keys, model.uninstall runs once for as long as the dialog stays in
        // composition. Closing the dialog cancels its coroutine scope, so reopening it calls
        // uninstall again with a fresh scope.
        val viewModel = remember { model.uninstall(settings.channelId, scope) }

        // The flag is cleared before navigating back, so the dialog is not composed again on this
        // screen.
        val onUninstall = {
            showUninstallToolDialog = false
            navigator.back()
        }
        val onDismiss = { showUninstallToolDialog = false }
        UninstallToolDialog(
            viewModel = viewModel,
            onUninstallTool = onUninstall,
            onDismissModal = onDismiss,
        )

    }

    ScrollableColumn(contentPadding = scrollableColumnPaddings) {
        // Only the fields inside this block get an input-event delay of 400. The uninstall button
        // sits outside it.
        CompositionLocalProvider(localOnInputEventDelay provides 400L) {
            settings.installLocation?.also {
                InstallLocationField(it)
            }

            // Update controls need both updateAllowed and a non-null updateMetadata. The
            // auto-update toggle also needs readyToUpdate, but the quality selector does not.
            if (settings.updateAllowed) {
                settings.updateMetadata?.run {
                    if (readyToUpdate) {
                        // The label links to the restricted-status docs only when the auto-update
                        // setting is locked. Otherwise the action is null.
                        val contextHelp: @Composable (labelModifier: Modifier) -> Unit = { labelModifier: Modifier ->
                            TextWithContextHelp(
                                text = i18n.tr("Update the tool automatically"),
                                modifier = labelModifier,
                                refTitle = i18n.tr("More on the restricted status"),
                                action = if (installUpdatesAutomatically.isLocked) {
                                    {
                                        openKdocumentation("policy-settings-restricted-status")
                                    }
                                } else {
                                    null
                                })
                        }
                        // A locked setting still shows its value but cannot be toggled.
                        BooleanPreference(
                            checked = installUpdatesAutomatically.value,
                            enabled = !installUpdatesAutomatically.isLocked,
                            onCheckedChange = model::onInstallUpdatesAutomatically,
                            contextHelpLabel = contextHelp,
                        )
                    }
                    // The callback passes the chosen option's order, not the option itself.
                    ToolQualitySetting(
                        updateToOptions,
                        selectedUpdateToOption
                    ) { model.onSelectedUpdateToOption(it.order) }

                    // This toggle appears only when keepUsingVersionName is non-null, and its
                    // value fills the {{version}} placeholder.
                    keepUsingVersionName?.also {
                        BooleanPreference(
                            label = i18n.tr("Keep using {{version}}", "version" to it),
                            caption = i18n.tr("Ignore updates after the current version"),
                            checked = keepUsingVersionToggle,
                            onCheckedChange = model::onKeepUsingVersionToggle
                        )
                    }
                }
            }

            ConfigurationSection(settings.configurationSection, model)
        }

        if (settings.uninstallationAllowed) {
            // The start padding is taken from the form's field paddings for the current layout
            // direction, so the button lines up with the fields. It is disabled unless the state
            // is idle.
            Button(
                label = i18n.tr("Uninstall…"),
                modifier = Modifier.padding(
                    start = DefaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current),
                    top = 3.unit
                ).testTag("uninstallButton"),
                enabled = settings.isIdle,
                secondary = true,
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                        // The event is logged before the dialog opens, as a mouse-triggered
                        // uninstall action under tool settings.
                        action = FusEnums.UIAction.UNINSTALL
                        generator = FusEnums.UIGenerator.MOUSE
                    }
                    showUninstallToolDialog = true
                })
        }
    }
}
