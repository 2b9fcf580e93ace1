/*
 * Shows the end-user agreement screen: the agreement text in a text area above a footer with a
 * statistics-reporting toggle, an accept action and an exit action. The footer collects the view
 * model's state flow, so the toggle follows each state change. Accepting records acceptance on the
 * view model and then navigates away. Exiting hides the window and then triggers application exit.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import org.jetbrains.crystal.LocalWindowDescriptor
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.EuaText
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen

class EndUserAgreementView(
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val screenManager: ScreenManager,
    private val uiGlobalStateManager: UIGlobalState,
) : UiRenderer<Screen.EndUserAgreement> {

    @Composable
    override fun render(data: Screen.EndUserAgreement) {
        // Read here, outside the View content, so the remembered accept callback is keyed on this
        // navigator and rebuilt if it changes.
        val navigator = LocalNavigator.current

        View(data) {
            val viewModel = toolboxAppViewManager.endUserAgreement()

            section.fill(
                footer = {
                    val exitTrigger = LocalExitTrigger.current
                    val window = LocalWindowDescriptor.current

                    // Leave the modal state first, then return to the current global state
                    val postAcceptanceAction = remember(navigator, this@EndUserAgreementView) {
                        {
                            navigator.navigate(screenManager.toScreen(UIModalState.Normal), true)
                            // The global state is read when the callback runs, not at composition,
                            // so navigation targets the state current at the moment of acceptance.
                            navigator.navigate(screenManager.toScreen(uiGlobalStateManager.state.value), true)
                        }
                    }

                    val state by viewModel.state.collectAsState()

                    EndUserAgreementFooter(
                        state.statisticsReportingAllowed,
                        remember(viewModel) { viewModel::setStatisticsReportingAllowed },
                        remember(viewModel, postAcceptanceAction) {
                            {
                                // Acceptance is recorded before any navigation, so it is stored
                                // even if navigation moves this screen out of composition.
                                viewModel.acceptEua()
                                postAcceptanceAction()
                            }
                        },
                        remember(window, exitTrigger) {
                            {
                                window.setVisible(false)
                                exitTrigger.triggerExit("Exit button in EUA clicked")
                            }
                        }
                    )
                }
            ) {
                textArea {
                    // The agreement text is read straight from the view model, not from the
                    // collected state.
                    EuaText(viewModel.euaText)
                }
            }
        }
    }
}
