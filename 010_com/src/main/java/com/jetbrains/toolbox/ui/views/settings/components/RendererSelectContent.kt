/*
 * Renders a dropdown of graphics APIs taken from the fixed GraphicsApi.AVAILABLE list rather than
 * from view state, each labelled by its name property. The passed value is shown as selected, and
 * a pick is forwarded to a handler built from the model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select

class RendererSelectContent(
    private val graphicsApi: GraphicsApi,
    private val model: SettingsViewModel.Advanced
) {
    @Composable
    operator fun invoke() {
        // The two test tags let UI tests find the dropdown and its label text, so renaming them
        // would break any lookup by those tags.
        Select(
            items = GraphicsApi.AVAILABLE.map {
                SelectItem(label = it.name, value = it)
            },
            onItemSelect = RendererChange(
                model = model
            ),
            selectedItem = graphicsApi,
            modifier = Modifier.testTag("rendererTestTag"),
            labelModifiers = Modifier.testTag("rendererDropdownTextTag")
        )
    }
}
