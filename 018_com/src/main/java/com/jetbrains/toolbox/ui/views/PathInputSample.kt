/*
 * Shows a path input with a browse button labelled "Change…", keeping the chosen path as a plain
 * string in remembered state. The change callback stores the new path and returns it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.form.PathInput

@Composable
fun RowScope.PathInputSample() {
    // The path stays an empty string until onPathChange first fires; remember keeps it across
    // recompositions.
    var selectedPath by remember { mutableStateOf("") }

    PathInput(
        path = selectedPath,
        onPathChange = {
            selectedPath = it
            // The callback hands back the accepted path
            it
        },
        browseButtonText = "Change…",
        modifier = Modifier.alignByBaseline(),
        label = "Path input with system file chooser",
        placeholder = "Path is shown here",
    )
}
