/*
 * Shows a failure from connecting to a development environment as an error message box.
 * ThrowableMessageContent picks the view by the throwable's type. A composite connection error
 * passes on its list of environment errors. A single environment error is wrapped in a one-element
 * list. Any other throwable gets a generic view built from its class name and message. Both views
 * offer a Reconnect link that calls the caller's restartAction, and both can add Gateway
 * troubleshooting, but only when a view model is passed in.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayTroubleshooting
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Component which displays the error on connecting to the environment as a message box
 */
@Composable
fun ThrowableMessageContent(t: Throwable, modifier: Modifier = Modifier, environmentViewModel: DevEnvironmentViewModel? = null, restartAction: () -> Unit) {
    // Kotlin takes the first matching branch, so the composite case is tested before the single
    // environment error case.
    when (t) {
        is ConnectionError.CompositeError -> EnvironmentErrorComponent(environmentViewModel, t.errors, modifier, restartAction)
        is EnvironmentError -> EnvironmentErrorComponent(environmentViewModel, listOf(t), modifier, restartAction)
        else -> DefaultThrowableComponent(t, modifier, environmentViewModel, restartAction)
    }
}

/**
 * Component which displays the default representation of a [Throwable]
 */
@Composable
private fun DefaultThrowableComponent(t: Throwable, modifier: Modifier = Modifier, environmentViewModel: DevEnvironmentViewModel?, restartAction: () -> Unit) {
    val osIntegrationManager: OSIntegrationManager = LocalOsIntegration.current
    ErrorMessage(modifier = modifier,
      content = {
          Column {
              // For example, an IllegalStateException with message "boom" reads
              // "IllegalStateException: boom". A null message is printed as the text "null".
              val message = "${t::class.java.simpleName}: ${t.message}"
              MessageTextAndActions(
                    message = message,
                    actions = { DefaultThrowableComponentActions(restartAction) }
                )
              // Without a view model, the box shows only the message and the Reconnect link.
              environmentViewModel?.let {
                  GatewayTroubleshooting(osIntegrationManager, it)
              }
          }
      }
    )
}

/**
 * Component which displays the environment error as a message box
 */
@Composable
private fun EnvironmentErrorComponent(environmentViewModel: DevEnvironmentViewModel?, errors: List<EnvironmentError>, modifier: Modifier = Modifier, restartAction: () -> Unit) {
    // singleOrNull yields a value only for exactly one error, so that error's localized title
    // becomes the header. Any other count falls back to the translated count message, which
    // receives the list size. For example, three errors give "3 errors occurred during the
    // connection". An empty list also takes this fallback, with count 0.
    ErrorMessage(
      modifier = modifier,
      content = {
          val i18n: I18n = LocalI18n.current

          val headerText = errors.singleOrNull()
            ?.localized
            ?.localize(i18n)
            ?: i18n.trn(
              singular = "A connection error occurred",
              plural = "{{count}} errors occurred during the connection",
              count = errors.size,
              "count" to errors.size.toString()
            )

          val atLeastOneMissingDescription = errors.any { it.description == null }
          val navigator = LocalNavigator.current
          val currentScreen = navigator.current.collectAsState()
          VerticalScrollableLayout(
            modifier = Modifier.fillMaxWidth(),
            content = {
                EnvironmentErrorComponentContent(headerText,
                  errors,
                  atLeastOneMissingDescription,
                  environmentViewModel,
                  i18n,
                  restartAction,
                  currentScreen,
                  navigator
                )
            }
          )
      }
    )
}

/**
 * Used by the generic throwable view. Environment errors build their own Reconnect link inside
 * EnvironmentErrorComponentContent.
 */
@Composable
private fun DefaultThrowableComponentActions(restartAction: () -> Unit) {
    // The label is translated through the composition's current I18n.
    Link(LocalI18n.current.tr("Reconnect"), onClick = restartAction)
}

/**
 * The header with its Reconnect link, then each error's title (only when there are several) and
 * description; troubleshooting steps follow when some error has no description.
 */
@Composable
private fun EnvironmentErrorComponentContent(
    headerText: String,
    errors: List<EnvironmentError>,
    atLeastOneMissingDescription: Boolean,
    environmentViewModel: DevEnvironmentViewModel?,
    i18n: I18n,
    restartAction: () -> Unit,
    currentScreen: State<Screen>,
    navigator: Navigator,
) {
    // The outer column spaces the header and the error blocks 1.5 units apart. Each error block
    // below uses a tighter 0.75 spacing.
    VerticalZebra(1.5.unit) {
        MessageTextAndActions(headerText) {
            Link(i18n.tr("Reconnect"), onClick = restartAction)
        }
        // A lone error without a description is already shown in full by the header.
        errors.filterNot { errors.size == 1 && it.description == null }.forEach { error ->
            Divider()
            VerticalZebra(0.75.unit) {
                // With one error, its title is already the header, so repeating it here would show
                // it twice.
                if (errors.size != 1) {
                    Text(error.localized.localize(i18n))
                }
                error.description?.let {
                    // remember is keyed on the screen state, the navigator and restartAction. The
                    // callback is therefore kept across recompositions and rebuilt whenever any of
                    // these three change.
                    DescriptionList(it, onActionExecute = remember(currentScreen, navigator, restartAction) {
                        { action ->
                            // After a fix the connection is tried again, unless the user has left
                            // this screen meanwhile.
                            val screen = currentScreen.value
                            // The screen is read before the action runs and compared by identity
                            // afterwards. restartAction fires only after execute returns and the
                            // same screen is still current. The also block hands execute's result
                            // back as the callback's result.
                            action.action.execute().also {
                                if (navigator.current.value === screen) restartAction()
                            }
                        }
                    })
                }
            }
        }
        // This flag is computed over all errors, including a lone undescribed error that was
        // filtered out above. In that case troubleshooting still appears below the header.
        if (atLeastOneMissingDescription) {
            environmentViewModel?.let { GatewayTroubleshooting(LocalOsIntegration.current, it) }
        }
    }
}
