/*
 * Shows one button per installed tool, stacked vertically, and each click asks the view model to
 * open that tool's project popup.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

class InstalledToolsZebra(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        // The tool flow is collected as Compose state, so the button list is recomposed whenever
        // the installed tools change; an empty list shows no buttons.
        val realToolList by viewmodel.installedTools.collectAsState()
        VerticalZebra(gap = 1.unit) {
            // One project-popup button per installed tool
            realToolList.forEach { ideToolViewModel ->
                Button(
                    onClick = { viewmodel.showIdeProjectPopup(ideToolViewModel.channelId) },
                    text = ("Project popup for ${ideToolViewModel.name} (${ideToolViewModel.version})")
                )
            }
        }
    }
}
