/*
 * Shows a hint about the expected feed URL, then fades in the editable URL field only while the
 * internal state's tool feed source is URL.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.animations.FastFadeInOut

@Composable
internal fun FeedUrlSection(
    state: SettingsViewState.Internal,
    model: SettingsViewModel.Internal,
) {
    Text(
        "URL pointing to a feed file (.feed.xz.signed)",
        color = LocalContentColor.current,
    )
    FastFadeInOut(state.toolFeedSource == ToolFeedSource.URL) {
        // The arguments go model then state, matching FeedUrlField's parameters rather than this
        // section's order.
        FeedUrlField(model, state)
    }
}
