/*
 * Shows a centered confirmation screen that asks whether to install or update a tool, with its
 * icon, version, build number and download size. Every value and action comes from the view model:
 * the screen reads its properties and sends each button press to update, install or cancel. The
 * isUpdate flag chooses the question text and the set of buttons.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyEffect

@Composable
fun ProposeInstall(viewModel: InstallToolViewModelImpl) {
    // Read once per composition and used for every string on the screen.
    val i18n = LocalI18n.current

    // The back-navigation hotkey cancels through the view model, the same as the Cancel button, so
    // leaving by either path ends the install flow.
    HotkeyEffect(NavigateBack) { viewModel.cancel() }

    Column(
        modifier = Modifier.fillMaxSize().padding(DefaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // The icon is nullable, so a tool without one passes null to Image. The empty string is
        // the content description.
        Image(
            viewModel.icon?.image,
            "",
            Modifier.size(16.unit),
        )

        if (viewModel.isUpdate) {
            // A missing current version or build falls back to an empty string, so the question
            // still renders: with both null, version 2.0 and build 200, it reads "from  () to 2.0
            // (200)".
            Label(
                i18n.tr(
                    "Do you want to update {{tool}} from {{currentVersion}} ({{currentBuildNumber}}) to {{version}} ({{buildNumber}})?",
                    "tool" to viewModel.toolName,
                    "currentVersion" to (viewModel.toolForUpdateCurrentVersion ?: ""),
                    "currentBuildNumber" to (viewModel.toolForUpdateCurrentBuildNumber ?: ""),
                    "version" to viewModel.toolVersion,
                    "buildNumber" to viewModel.toolBuildNumber
                )
            )
        } else {
            Label(
                i18n.tr(
                    "Do you want to install {{tool}} {{version}} ({{buildNumber}})?",
                    "tool" to viewModel.toolName,
                    "version" to viewModel.toolVersion,
                    "buildNumber" to viewModel.toolBuildNumber
                )
            )
        }

        // The download size is formatted by humanFileSize and shown under the question in both
        // modes.
        SecondaryText(humanFileSize(viewModel.downloadSize))

        // This repeats the isUpdate check from the label, so the question and the offered
        // actions always describe the same mode.
        if (viewModel.isUpdate) {
            Button(i18n.tr("Update"), primary = true) {
                viewModel.update()
            }
        } else {
            Button(i18n.tr("Install"), primary = true) {
                // The flag separates the two install choices: false for Install, true for Install
                // unmanaged.
                viewModel.install(false)
            }

            // Both install choices are primary buttons, which gives them equal weight. Cancel
            // below is the only non-primary action.
            Button(i18n.tr("Install unmanaged"), primary = true) {
                viewModel.install(true)
            }
        }

        Button(i18n.tr("Cancel"), onClick = viewModel::cancel)
    }
}
