/*
 * Stacks one GridItem per tool version state in list order, binding each row's callbacks to its
 * own state so the caller receives both the item and the UI generator value that GridItem reports.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

// Lays out the tool version list in a full-size column and forwards cancel and install clicks.
@Composable
fun ToolVersionsGrid(
    toolVersions: List<ToolVersionUiState>,
    onItemCancel: (ToolVersionUiState, FusEnums.UIGenerator) -> Unit,
    onItemInstall: (ToolVersionUiState, FusEnums.UIGenerator) -> Unit,
) {
    // Forces full content alpha inside, so rows draw at full opacity whatever alpha the
    // surrounding content sets.
    CompositionLocalProvider(
        LocalContentAlpha provides 1f
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // An empty list yields an empty column.
            toolVersions.forEach { toolVersion ->
                GridItem(toolVersion, { onItemCancel(toolVersion, it) }, { onItemInstall(toolVersion, it) })
            }
        }
    }
}
