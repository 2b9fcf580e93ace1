/*
 * Builds the radio group that chooses where the tool feed comes from, inside the internal settings
 * section. Production is always offered; staging appears only when the view state allows it, and
 * the file and URL choices only when the build flag permits changing the source. The URL choice
 * holds a text input, shown only while URL is the selected source, whose edits go to the model as
 * they are typed. Picking an item goes through a callback that is remembered per model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
fun RowScope.InternalSectionField(model: SettingsViewModel.Internal, state: SettingsViewState.Internal) {
    val radioItems = buildList {
        add(RadioItem(ToolFeedSource.PRODUCTION, title = {
            Text("Production")
        }, description = {}))

        // The flag is a nullable Boolean, so both null and false hide the staging choice.
        if (state.stagingAsFeedSourceAllowed == true) {
            add(RadioItem(ToolFeedSource.STAGING, title = {
                Text("Staging")
            }, description = {}))
        }

        // One build-wide flag controls both the file and the URL choices, so they appear or
        // disappear together.
        if (Build.allowChangingFeedSource) {
            add(RadioItem(ToolFeedSource.FILE, title = {
                InternalSectionFileContent(state, model)
            }, description = {}))

            add(RadioItem(ToolFeedSource.URL, title = {
                Text(text = "URL pointing to a feed file (.feed.xz.signed)", color = LocalContentColor.current)

                FastFadeInOut(state.toolFeedSource == ToolFeedSource.URL) {
                    // Without keys, the field takes its starting text from state.toolFeedUrl only
                    // once, with null becoming an empty string; later state changes do not reset
                    // what the user typed.
                    val inputState = remember { mutableStateOf(TextFieldValue(state.toolFeedUrl ?: "")) }
                    val input = inputState.value
                    // A non-empty URL that does not point to a signed feed is flagged as an error
                    val isSecureUrl = input.text.isNotBlank() && !input.text.endsWith(".xz.signed")

                    // Keyed on model, so the same lambda is reused across recompositions until the
                    // model instance changes.
                    val onInputChange = remember(model) {
                        { newInput: TextFieldValue ->
                            if (newInput.text != inputState.value.text) {
                                model.onToolFeedUrlChange(newInput.text)
                            }
                            // The local value is always replaced, so cursor and selection updates
                            // still show even when the text is unchanged.
                            inputState.value = newInput
                        }
                    }

                    Input(
                        value = input,
                        modifier = Modifier.padding(top = 2.5.unit),
                        error = isSecureUrl,
                        onValueChange = onInputChange,
                    )
                }
            }, description = {}))
        }
    }


    RadioButtonGroup(
        modifier = Modifier.padding(start = 20.dp), items = radioItems, selectedItemValue = (model.state.value?.toolFeedSource
            ?: ToolFeedSource.PRODUCTION), onItemSelected = remember(model) {
            toolFeedSourceChange(
                model
            )
        }
    )

}
