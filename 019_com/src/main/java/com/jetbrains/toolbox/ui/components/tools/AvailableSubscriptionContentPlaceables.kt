package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState

/**
 * A helper class responsible for rendering the content of an available subscription.
 *
 * This class encapsulates the [SubscriptionContent] composable and configures it with the appropriate parameters,
 * including the subscription view state, interaction source, layout modifier, and the state holding
 * the description text color.
 *
 * @param subscription The current [SubscriptionViewState] to display.
 * @param interactionSource The interaction source passed to the content.
 * @param modifier The [Modifier] to apply to the content layout.
 * @param descriptionColorState The [State] tracking the description text color for the subscription.
 */
internal class AvailableSubscriptionContentPlaceables(
    private val subscription: SubscriptionViewState,
    private val interactionSource: MutableInteractionSource,
    private val modifier: Modifier,
    private val descriptionColorState: State<Color>
) {
    /**
     * Composable invocation that displays the subscription content.
     *
     * This method calls the [SubscriptionContent] composable with all necessary parameters.
     */
    @Composable
    operator fun invoke() {
        // descriptionColorState is read here, inside this composable, rather than where the class
        // is built. A color change then recomposes this call instead of the code that created the
        // instance.
        SubscriptionContent(
            subscription = subscription,
            interactionSource = interactionSource,
            modifier = modifier,
            descriptionColor = descriptionColorState.value
        )
    }
}
