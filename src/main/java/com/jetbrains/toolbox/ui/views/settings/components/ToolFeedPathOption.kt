/*
 * Shows a settings option for choosing a local feed file: the caption is always shown, and a text
 * input fades in only while the state's feed source is FILE. The input keeps its own remembered
 * TextFieldValue, seeded from state.toolFeedPath when first remembered. Edits that change the text
 * are passed to the model, and the error flag is computed from the current local text.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

internal class ToolFeedPathOption(private val state: SettingsViewState.Internal, private val model: SettingsViewModel.Internal) : @Composable() () -> Unit {
    @Composable
    override operator fun invoke() {
        Text("Path pointing to a feed file (.feed or .feed.xz.signed)", color = LocalContentColor.current)
        FastFadeInOut(state.toolFeedSource == ToolFeedSource.FILE) {
            // A null toolFeedPath starts the field empty.
            var path by remember { mutableStateOf(TextFieldValue(state.toolFeedPath ?: "")) }
            // A non-blank path without a known feed extension is shown as an error
            Input(path, Modifier.padding(top = 2.5.unit), onValueChange = { fieldValue ->
                if (fieldValue.text != path.text) {
                    // Only real text changes reach the model; cursor or selection moves produce a
                    // TextFieldValue with the same text and stay local. "tools.feed.xz" would be
                    // flagged, because it ends in neither ".feed" nor ".xz.signed".
                    model.onToolFeedPathChange(fieldValue.text)
                }
                path = fieldValue
            }, isError = !path.text.isBlank() && !path.text.endsWith(".feed") && !path.text.endsWith(".xz.signed"))
        }
    }
}
