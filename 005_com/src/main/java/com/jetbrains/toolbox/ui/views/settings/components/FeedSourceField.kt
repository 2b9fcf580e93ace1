/*
 * Renders the feed-source choice as a radio group inside a row, indented 20 dp from the start. On
 * each composition the item list is rebuilt from the view state and the build flag, and the
 * selection is read from the model's current state. A change callback remembered per model
 * receives each selection.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem

internal class FeedSourceField(
    private val model: SettingsViewModel.Internal,
    private val state: SettingsViewState.Internal
) {
    @Composable
    operator fun RowScope.invoke() {
        // Production is always first and staging follows it, with file and URL last, so with every
        // flag on the order is PRODUCTION, STAGING, FILE, URL.
        val availableFeedSources = buildList {
            add(
                RadioItem(
                    value = ToolFeedSource.PRODUCTION,
                    label = { ProductionSourceLabel() },
                    description = { ProductionSourceDescription() }
                )
            )
            // Compared with true, so a null flag hides staging just as false does.
            if (state.stagingAsFeedSourceAllowed == true) {
                add(
                    RadioItem(
                        value = ToolFeedSource.STAGING,
                        label = { StagingSourceLabel() },
                        description = { StagingSourceDescription() }
                    )
                )
            }
            // File and URL are added or left out together; only their labels take the state and
            // model.
            if (Build.allowChangingFeedSource) {
                add(
                    RadioItem(
                        value = ToolFeedSource.FILE,
                        label = { FileSourceLabel(state, model) },
                        description = { FileSourceDescription() }
                    )
                )
                add(
                    RadioItem(
                        value = ToolFeedSource.URL,
                        label = { UrlSourceLabel(state, model) },
                        description = { UrlSourceDescription() }
                    )
                )
            }
        }
        // Falls back to PRODUCTION when the state or its source is null, which always matches an
        // item in the list.
        val toolFeedSource = model.state.value?.toolFeedSource ?: ToolFeedSource.PRODUCTION
        // remember keeps one callback instance per model across recompositions.
        RadioButtonGroup(
            items = availableFeedSources,
            selectedValue = toolFeedSource,
            modifier = Modifier.padding(start = 20.dp),
            onChange = remember(model) { ToolFeedSourceChangeRef(model) },
        )
    }
}
