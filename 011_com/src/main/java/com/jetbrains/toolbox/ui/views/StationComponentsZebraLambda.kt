/*
 * Draws one button for each installed tool in a VerticalZebra with a gap of 1 unit. Each button's
 * click asks the view model to open the project popup for that tool's channel.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState

import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

class StationComponentsZebraLambda(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        // collectAsState subscribes to the installedTools state flow, so every new list it emits
        // recomposes this block and rebuilds the buttons.
        val realToolList: State<List<InstalledToolViewState>> = viewmodel.installedTools.collectAsState()
        VerticalZebra(gap = 1.unit) {
            // The list is read on each recomposition, and an empty list leaves the zebra with no
            // buttons.
            for (tool: InstalledToolViewState in realToolList.value) {
                // The label shows the name and version, for example "Project popup for X (1.2)".
                Button("Project popup for ${tool.name} (${tool.version})", onClick = {
                    viewmodel.showIdeProjectPopup(tool.channelId)
                })
            }
        }
    }
}
