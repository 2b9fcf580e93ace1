/*
 * Shows a settings option for entering a feed URL. A caption is always shown, and an input fades
 * in only while the feed source is URL. The input holds a remembered TextFieldValue, seeded from
 * state.toolFeedUrl. Each text change is sent to the model, and the error flag is derived from the
 * local text.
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

/**
 * Implements the composable function type, so the option can be passed around and invoked like a
 * composable lambda.
 */
internal class ToolFeedUrlOption(private val state: SettingsViewState.Internal, private val model: SettingsViewModel.Internal) : @Composable() () -> Unit {
    @Composable
    override operator fun invoke() {
        Text("URL pointing to a feed file (.feed.xz.signed)", color = LocalContentColor.current)
        FastFadeInOut(state.toolFeedSource == ToolFeedSource.URL) {
            // A null toolFeedUrl gives an empty starting field.
            var uri by remember { mutableStateOf(TextFieldValue(state.toolFeedUrl ?: "")) }
            // A non-blank URL without the signed feed extension is shown as an error
            Input(uri, Modifier.padding(top = 2.5.unit), onValueChange = { fieldValue ->
                if (fieldValue.text != uri.text) {
                    model.onToolFeedUrlChange(fieldValue.text)
                }
                uri = fieldValue
            }, isError = !uri.text.isBlank() && !uri.text.endsWith(".xz.signed"))
        }
    }
}
