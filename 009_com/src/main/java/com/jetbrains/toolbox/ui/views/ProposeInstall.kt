/*
 * Renders a confirmation screen before installing a tool, with the tool's icon, a prompt naming
 * the tool and version, the download size and Install and Cancel buttons. Every piece of data and
 * both actions come from the InstallToolViewModel passed in. The view keeps no state of its own.
 * The navigate-back hotkey and the Cancel button both call the view model's cancel. Each callback
 * is wrapped in remember keyed on viewModel, so recompositions reuse the same lambda until a
 * different view model arrives.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.viewmodel.InstallToolViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/** pre-installation view */
@Composable
fun ProposeInstall(
    viewModel: InstallToolViewModel,
) {
    // Read from the composition local, so every translated text below uses whichever translator an
    // ancestor provides.
    val i18n = LocalI18n.current

    // navigating back cancels the installation
    HotkeyEffect(NavigateBack, remember(viewModel) { { viewModel.cancel() } })

    // The spacedBy arrangement with CenterVertically puts 1.unit gaps between the children and
    // centres the whole group vertically inside the padded full-size area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(DefaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // icon
        ImageFromData(
            data = viewModel.icon,
            "",
            modifier = Modifier
                .size(16.unit),
        )
        // ask whether to install this tool version
        Label(
            i18n.tr("Do you want to install {{tool}} {{version}}?", "tool" to viewModel.toolName, "version" to viewModel.toolVersion)
        )
        // give a hint of how big the download is
        SecondaryText(humanFileSize(viewModel.downloadSize))
        // button to install
        Button(
            text = i18n.tr("Install"),
            onClick = remember(viewModel) { viewModel::install },
            isDefault = true,
        )
        // button to cancel
        Button(
            text = i18n.tr("Cancel"),
            onClick = remember(viewModel) { viewModel::cancel },
        )
    }
}
