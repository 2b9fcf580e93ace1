/*
 * Renders a gateway failure as a scrollable error message with a Reconnect link that runs the
 * caller's restart action. ThrowableMessageContent picks the view by the throwable's type. A
 * composite connection error, or a single environment error, goes to the environment view, and
 * anything else goes to a generic view. Troubleshooting help for the environment appears only when
 * a view model is passed in.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.GatewayTroubleshooting
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.VerticalScrollableLayout

@Composable
internal fun ThrowableMessageContent(
    t: Throwable,
    modifier: Modifier = Modifier,
    environmentViewModel: DevEnvironmentViewModel?,
    restartAction: () -> Unit,
) {
    when (t) {
        is ConnectionError.CompositeError -> EnvironmentErrorComponent(environmentViewModel, t.errors, modifier, restartAction)

        is EnvironmentError -> EnvironmentErrorComponent(
            environmentViewModel,
            listOf(t),
            modifier,
            restartAction
        )

        else -> DefaultThrowableComponent(t, modifier, environmentViewModel, restartAction)
    }
}

@Composable
private fun DefaultThrowableComponent(
    t: Throwable,
    modifier: Modifier = Modifier,
    environmentViewModel: DevEnvironmentViewModel?,
    restartAction: () -> Unit,
) {
    val osIntegrationManager = LocalOsIntegration.current

    ErrorMessage(modifier) {
        VerticalScrollableLayout {
            // The header joins the exception's simple class name and its message, e.g.
            // "IOException: timeout"; a null message is concatenated as the text "null".
            MessageTextAndActions(t.javaClass.simpleName + ": " + t.message) {
                Link(LocalI18n.current.tr("Reconnect"), onClick = restartAction)
            }
            // Without a view model, only the message and the Reconnect link are shown.
            environmentViewModel?.let { GatewayTroubleshooting(osIntegrationManager, it) }
        }
    }
}

@Composable
private fun EnvironmentErrorComponent(
    environmentViewModel: DevEnvironmentViewModel?,
    errors: List<EnvironmentError>,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit,
) {
    ErrorMessage(modifier) {
        val i18n = LocalI18n.current
        // singleOrNull is null both for an empty list and for two or more errors, so those cases
        // take the count-based header.
        val singleError = errors.singleOrNull()

        // One error uses its own localized text; if that text is null, the count message with
        // number 1 is used instead. Three errors give "3 errors occurred during the connection".
        val headerMessageKey = if (singleError != null) {
            singleError.localized?.localize(i18n)
        } else {
            i18n.trn(
                id = "A connection error occurred",
                pluralId = "{{count}} errors occurred during the connection",
                number = errors.size,
                args = arrayOf("count" to errors.size.toString())
            )
        } ?: i18n.trn(
            id = "A connection error occurred",
            pluralId = "{{count}} errors occurred during the connection",
            number = errors.size,
            args = arrayOf("count" to errors.size.toString())
        )

        // Decides below whether the generic troubleshooting section is appended.
        val atLeastOneMissingDescription = errors.any { it.description == null }

        val navigator = LocalNavigator.current

        // Collected as state so the click handler below is rebuilt when the navigator's screen
        // changes.
        val currentScreen by navigator.current.collectAsState()

        VerticalScrollableLayout {
            SpacedColumn(1.5.unit) {
                MessageTextAndActions(headerMessageKey) {
                    Link(i18n.tr("Reconnect"), onClick = restartAction)
                }

                // A single error without a description is already fully shown by the header
                errors.filterNot {
                    // With several errors, every error stays in the list, even without a
                    // description, so its own title is still listed.
                    errors.size == 1 && it.description == null
                }.forEach { error ->
                    Divider()
                    SpacedColumn(0.75.unit) {
                        // Per-error titles appear only with several errors, because a single
                        // error's text is already the header.
                        if (errors.size != 1) {
                            Text(error.localized.localize(i18n))
                        }

                        error.description?.let {
                            DescriptionList(
                                it,
                                onClick = remember(currentScreen, navigator, restartAction) {
                                    environmentErrorAction(navigator, restartAction, currentScreen)
                                }
                            )
                        }
                    }
                }

                // Troubleshooting is the fallback help when at least one error has no description
                // list of its own.
                if (atLeastOneMissingDescription) {
                    val osIntegrationManager = LocalOsIntegration.current
                    environmentViewModel?.let { GatewayTroubleshooting(osIntegrationManager, it) }
                }
            }
        }
    }
}
