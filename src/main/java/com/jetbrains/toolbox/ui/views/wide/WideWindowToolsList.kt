/*
 * Shows the tools list from a view model inside a full-width column that is padded and clipped to
 * an island shape. A saveable filter value and a remembered scroll state are held here and passed
 * down to ToolsList, which draws the list.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.decorations.focusClearer

@Composable
fun WideWindowToolsList(toolsList: ToolsListViewModel) {
    // TextFieldValue needs its own Saver to be kept by rememberSaveable, so the filter text and
    // cursor survive state restoration.
    var toolFilter by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        // The filter starts empty, so ToolsList gets an empty filter string until this value is
        // replaced.
        mutableStateOf(TextFieldValue(""))
    }
    // The scroll state is created here and passed down, so this composable holds the list's scroll
    // position across recompositions.
    val filterScrollState = rememberScrollState()
    // Padding comes before clip, so the island shape clips the area inside the padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(DefaultViewContentPaddings)
            .clip(islandShape)
            .focusClearer(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the filter's text reaches ToolsList; its cursor and selection stay here.
        ToolsList(
            toolsListViewModel = toolsList,
            filter = toolFilter.text,
            scrollState = filterScrollState
        )
    }
}
