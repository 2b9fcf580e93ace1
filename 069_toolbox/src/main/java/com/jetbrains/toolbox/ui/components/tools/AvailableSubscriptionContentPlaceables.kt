/*
 * Binds the arguments for SubscriptionContent ahead of time so the content can be drawn later by
 * calling invoke.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState

class AvailableSubscriptionContentPlaceables(
    private val subscription: SubscriptionViewState,
    private val interactionSource: MutableInteractionSource,
    private val modifier: Modifier,
    private val descriptionColor: State<Color>
) {
    @Composable
    operator fun invoke() {
        // The description color is read here, inside composition, so a change to that state
        // recomposes the content.
        SubscriptionContent(subscription, interactionSource, modifier, descriptionColor.value)
    }
}
