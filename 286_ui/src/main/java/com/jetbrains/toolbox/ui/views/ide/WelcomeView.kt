/*
 * Renders the welcome screen for one channel by asking the manager for a model keyed by the
 * screen's channel id and observing that model's state. While the state is null, no content is
 * laid out and a navigator effect is launched. Once a state exists, the tool card, project actions
 * and project list are all drawn from the same model and state.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

class WelcomeView(private val welcomeScreenManager: WelcomeScreenManager) : UiRenderer<Screen.Welcome> {
    @Composable
    override fun render(data: Screen.Welcome) {
        View(data) {
            val navigator = LocalNavigator.current
            val model = welcomeScreenManager.getModel(data.channelId)
            // collectAsState subscribes for the life of this composition, so when the state turns
            // from null to a value the view recomposes and switches from the effect branch to the
            // content branch.
            val viewState = model.state.collectAsState().value
            if (viewState == null) {
                // No state yet: let the navigator react once
                LaunchedEffect(Unit) {
                    navigator.welcomeEffect()
                }
            } else {
                section.basic(PaddingValues(start = 0.5.unit, end = 1.unit)) {
                    ToolCard(model, viewState)
                }
                ProjectActions(model)
                ProjectsList(model, viewState)
            }
        }
    }
}
