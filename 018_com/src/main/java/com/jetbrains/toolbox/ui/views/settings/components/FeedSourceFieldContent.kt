/*
 * Builds the feed-source radio options for the internal settings row and passes them to a
 * RadioButtonGroup, together with the current selection and a change callback. Production is
 * always listed. Staging is added only when the view state's flag is exactly true. File and URL
 * are added together, only when the build flag allows it. The selection is read from the model's
 * live state rather than from the state passed in, and choosing an option is reported through the
 * model's onToolFeedSourceChanged.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem

/**
 * Radio group to choose the feed source (production, staging, local file or URL).
 * Staging is only shown when allowed; file and URL only when the build allows changing the feed source.
 */
internal class FeedSourceFieldContent(
    private val model: SettingsViewModel.Internal,
    private val state: SettingsViewState.Internal,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val radioItems = buildList {
            add(RadioItem(ToolFeedSource.PRODUCTION, label = { Text("Production", fontSize = 14.sp) }) {
                Content(ToolFeedSource.PRODUCTION)
            })

            // A null flag counts as not allowed, so staging stays hidden until the state says
            // true.
            if (state.stagingAsFeedSourceAllowed == true) {
                add(RadioItem(ToolFeedSource.STAGING, label = { Text("Staging", fontSize = 14.sp) }) {
                    Content(ToolFeedSource.STAGING)
                })
            }

            if (Build.allowChangingFeedSource) {
                // File and URL use composables that receive both state and model as their labels,
                // instead of plain text.
                add(RadioItem(ToolFeedSource.FILE, label = { FeedSourceFileContent(state, model) }) {
                    Content(ToolFeedSource.FILE)
                })
                add(RadioItem(ToolFeedSource.URL, label = { FeedSourceUrlContent(state, model) }) {
                    Content(ToolFeedSource.URL)
                })
            }
        }

        // Falls back to production when either the model's state value or its feed source is null.
        val selectedFeedSource = model.state.value?.toolFeedSource ?: ToolFeedSource.PRODUCTION

        // The remember keyed on model hands the group the same callback reference across
        // recompositions until the model instance changes.
        RadioButtonGroup(
            radioItems,
            selectedFeedSource,
            Modifier.padding(start = 20.dp),
            remember(model) { model::onToolFeedSourceChanged },
        )
    }
}
