/*
 * Provides the editable feed URL for internal settings, seeded from the state's toolFeedUrl, or
 * empty when that is null. The local TextFieldValue keeps text and selection together. Text edits
 * go to onToolFeedUrlChange before the local value is replaced, and the error flag is computed
 * from that local text.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun AnimatedVisibilityScope.FeedUrlField(
    model: SettingsViewModel.Internal,
    state: SettingsViewState.Internal,
) {
    // remember has no keys, so a later change to state.toolFeedUrl does not overwrite what the
    // user has typed.
    var uri by remember { mutableStateOf(TextFieldValue(state.toolFeedUrl ?: "")) }
    Input(
        value = uri,
        modifier = Modifier.padding(top = 2.5.unit),
        onValueChange = { fieldValue ->
            // Only text edits reach the model; selection changes just update the field
            if (fieldValue.text != uri.text) {
                model.onToolFeedUrlChange(fieldValue.text)
            }
            uri = fieldValue
        },
        // Non-empty text that does not point to a signed feed is flagged
        isError = !uri.text.isBlank() && !uri.text.endsWith(".xz.signed"),
    )
}
