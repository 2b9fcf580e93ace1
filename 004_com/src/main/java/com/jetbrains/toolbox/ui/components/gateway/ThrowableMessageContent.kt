/*
 * Renders a connection failure as a scrollable error panel with a Reconnect link that calls
 * restartAction. The public entry point dispatches on the throwable's type. Environment errors,
 * single or composite, get a component with a localized header, per-error descriptions and
 * optional troubleshooting. Any other throwable gets a generic "class: message" line.
 * Troubleshooting content is shown only when a non-null view model is supplied.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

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
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun ThrowableMessageContent(
  t: Throwable,
  modifier: Modifier = Modifier,
  environmentViewModel: DevEnvironmentViewModel?,
  restartAction: () -> Unit,
) {
  // A single EnvironmentError is wrapped in a one-element list, so it shares the rendering path
  // with a composite error's list.
  when (t) {
    is ConnectionError.CompositeError ->
      EnvironmentErrorComponent(environmentViewModel, t.errors, modifier, restartAction)
    is EnvironmentError ->
      EnvironmentErrorComponent(environmentViewModel, listOf(t), modifier, restartAction)
    else ->
      DefaultThrowableComponent(t, modifier, environmentViewModel, restartAction)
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
    Column(
      Modifier,
      Arrangement.Top,
      Alignment.Start,
    ) {
      // The class name and message are joined, e.g. "IOException: timeout". A null message prints
      // as "null" through string concatenation.
      MessageTextAndActions(t.javaClass.simpleName + ": " + t.message) {
        Link(
          text = LocalI18n.current.tr("Reconnect"),
          onClick = restartAction,
        )
      }
      environmentViewModel?.let { environmentViewModel ->
        GatewayTroubleshooting(osIntegrationManager, environmentViewModel)
      }
    }
  }
}


@Composable
private fun EnvironmentErrorComponent(
  environmentViewModel: DevEnvironmentViewModel?,
  errors: List<EnvironmentError>,
  modifier: Modifier = Modifier,
  restartAction: () -> Unit,
) = ErrorMessage(modifier) {
  val i18n = LocalI18n.current
  val e = errors.singleOrNull()
  // With exactly one error, that error's own localized text becomes the header. Otherwise the
  // plural form is used, so three errors read "3 errors occurred during the connection", and an
  // empty list passes a count of 0.
  val headerText = e?.localized?.let { it.localize(i18n) }
                   ?: i18n.trn(
                     "A connection error occurred",
                     "{{count}} errors occurred during the connection",
                     errors.size,
                     "count" to errors.size.toString()
                   )

  val atLeastOneMissingDescription = errors.any { it.description == null }
  val navigator = LocalNavigator.current
  // The navigator's current screen is collected as state so that description actions see the
  // latest screen and the remembered callback is rebuilt when it changes.
  val currentScreen = navigator.current.collectAsState()
  VerticalScrollableLayout(
    Modifier.fillMaxWidth()
  ) {
    VerticalZebra(1.5.unit) {
      MessageTextAndActions(headerText) {
        Link(
          text = i18n.tr("Reconnect"),
          onClick = restartAction,
        )
      }
      // A lone error without a description is skipped, since the header already shows its text.
      // With several errors, each gets its own divider and section.
      errors.filterNot { errors.size == 1 && it.description == null }.forEach {
        Divider()
        VerticalZebra(0.75.unit) {
          // Per-error titles appear only with multiple errors, because a single error's title is
          // already in the header.
          if (errors.size != 1) {
            Text(it.localized.let { lc -> lc.localize(i18n) })
          }
          // The remember keys rebuild the click lambda only when the screen state, navigator or
          // restart action changes.
          it.description?.let { description ->
            DescriptionList(
              description,
              onClick = remember(
                currentScreen,
                navigator,
                restartAction
              ) {
                { action -> descriptionAction(navigator, restartAction, currentScreen, action) }
              },
            )
          }
        }
      }
      // Troubleshooting stands in for any error that has no description of its own.
      if (atLeastOneMissingDescription) {
        val osIntegrationManager = LocalOsIntegration.current
        environmentViewModel?.let { environmentViewModel ->
          GatewayTroubleshooting(osIntegrationManager, environmentViewModel)
        }
      }
    }
  }
}
