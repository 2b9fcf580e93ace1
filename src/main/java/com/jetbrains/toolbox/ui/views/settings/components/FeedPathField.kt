/*
 * Provides the editable feed file path for internal settings, seeded from the state's
 * toolFeedPath, or empty when that is null. The local TextFieldValue holds both text and
 * selection. On each text edit the new text is sent to onToolFeedPathChange before the local value
 * is replaced, and the error flag is computed from the local text.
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
internal fun AnimatedVisibilityScope.FeedPathField(
    model: SettingsViewModel.Internal,
    state: SettingsViewState.Internal,
) {
    // remember has no keys, so later changes to state.toolFeedPath do not reset text the user has
    // already typed.
    var path by remember { mutableStateOf(TextFieldValue(state.toolFeedPath ?: "")) }
    // isError reads path, so it follows the latest edit: "tools.feed" and "x.xz.signed" pass,
    // "tools.txt" is flagged, and whitespace-only text is not.
    Input(
        value = path,
        modifier = Modifier.padding(top = 2.5.unit),
        onValueChange = { fieldValue ->
            // Only text edits reach the model; selection changes just update the field
            if (fieldValue.text != path.text) {
                model.onToolFeedPathChange(fieldValue.text)
            }
            path = fieldValue
        },
        // Non-empty text that does not look like a feed file is flagged
        isError = !path.text.isBlank() && !path.text.endsWith(".feed") && !path.text.endsWith(".xz.signed"),
    )
}
