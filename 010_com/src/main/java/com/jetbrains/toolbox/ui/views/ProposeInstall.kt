/*
 * Shows a vertically centered prompt asking whether to install a tool, filled from the view
 * model's icon, tool name, version and download size. The Install and Cancel buttons call the view
 * model's install and cancel methods, and the back-navigation hotkey also calls cancel.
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
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl as LocalInstallToolViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

@Composable
fun ProposeInstall(viewModel: LocalInstallToolViewModel) {
    val i18n = LocalI18n.current
    // Binding back navigation to cancel means leaving by hotkey has the same effect as pressing
    // Cancel.
    HotkeyEffect(NavigateBack) { viewModel.cancel() }
    Column(
        Modifier.fillMaxSize().padding(DefaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The empty description marks the icon as decorative.
        ImageFromData(viewModel.icon, Modifier.size(16.unit), "")
        // The name and version fill the {{tool}} and {{version}} placeholders by key after
        // translation.
        Label(i18n.tr("Do you want to install {{tool}} {{version}}?", "tool" to viewModel.toolName, "version" to viewModel.toolVersion))
        // The raw download size is shown as a human-readable file size.
        SecondaryText(humanFileSize(viewModel.downloadSize))
        // isDefault makes Install the default button.
        Button(i18n.tr("Install"), viewModel::install, isDefault = true)
        Button(i18n.tr("Cancel"), viewModel::cancel)
    }
}
