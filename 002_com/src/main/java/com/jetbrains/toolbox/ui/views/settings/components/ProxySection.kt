/*
 * Renders the proxy settings form with Compose. ProxySection puts the form inside a collapsible
 * section. The public ProxySettings overload collects the view model's state flow and draws
 * nothing until a state arrives. The private overload draws a radio group of proxy types, the
 * input fields for the chosen type, an optional username block and a connectivity error row. User
 * edits go up through view model callbacks. Text fields keep their own TextFieldValue, seeded once
 * from the state, and a field that appears can ask the enclosing section to scroll it into view.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.LocalFieldPaddings as GatewayAwareFieldPaddings
import com.jetbrains.toolbox.ui.components.form.formField
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.delay

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Error as error

@Composable
fun ProxySection(
  state: SettingsViewState.Proxy,
  model: SettingsViewModel.Proxy,
  onHeaderClick: (() -> Unit)? = {},
  expanded: Boolean = false
) {

  val i18n = LocalI18n.current
  CollapsibleSection(
    i18n.tr("Proxy"),
    Modifier.formField(FormFields.Proxy),
    expanded,
    onHeaderClick = onHeaderClick
  ) {
    // The call to bringContentIntoView is wrapped in a lambda and passed down, so a field group
    // that fades in after a type change can ask to be scrolled into view.
    ProxySettings(
      state,
      model,
      bringContentIntoView = { bringContentIntoView() }
    )
  }
}

@Composable
fun ProxySettings(
  viewModel: SettingsViewModel.Proxy,
  paddings: PaddingValues = GatewayAwareFieldPaddings.current,
) {
  // collectAsState starts at null, so nothing renders until the flow emits. bringContentIntoView
  // keeps its null default here, so fields shown in this standalone form make no scroll requests.
  viewModel.state.collectAsState(null).value?.let { state ->
    ProxySettings(state, viewModel, paddings)
  }
}

@Composable
private fun ProxySettings(
  state: SettingsViewState.Proxy,
  viewModel: SettingsViewModel.Proxy,
  paddings: PaddingValues = GatewayAwareFieldPaddings.current,
  bringContentIntoView: (() -> Unit)? = null
) {
  val i18n = LocalI18n.current
  // Start and end padding are resolved with the current layout direction, so they swap sides in
  // right-to-left layouts.
  Column(
    Modifier.padding(
      start = paddings.calculateStartPadding(LocalLayoutDirection.current),
      top = paddings.calculateTopPadding(),
      end = paddings.calculateEndPadding(LocalLayoutDirection.current),
      bottom = paddings.calculateBottomPadding()
    ),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    run {
      RadioButtonGroup(
        items = state.availableTypes.map { type ->
          RadioItem(
            value = type,
            enabled = state.enabled,
            content = {
              if (type == SettingsViewState.Proxy.Type.System && state.systemProxySettingsAvailable) {
                // The Configure link appears only for the System type when
                // systemProxySettingsAvailable is true. Every other case, including System without
                // that flag, falls through to the plain label.
                Row(
                  Modifier,
                  horizontalArrangement = Arrangement.Start,
                  verticalAlignment = Alignment.Top
                ) {
                  Text(type.localize(i18n))
                  Spacer(Modifier.width(12.dp))
                  LinkButton(
                    text = i18n.tr("Configure…"),
                    onClick = viewModel::openSystemProxySettings
                  )
                }
              } else {
                Text(type.localize(i18n))
              }
            }
          )
        },
        value = state.type,
        modifier = Modifier.padding(bottom = 14.dp),
        onValueChange = viewModel::onProxyTypeChange
      )
    }
    // Both field groups sit stacked in this box. animateContentSize eases the height change when
    // one group fades out and the other fades in.
    Box(
      modifier = Modifier.animateContentSize(animationSpec = fastTween()),
      contentAlignment = Alignment.TopStart
    ) {
      // Only the Automatic type shows the configuration URL. A true visibility change is the
      // moment to ask for scrolling, because the content has just become visible.
      FastFadeInOut(
        shown = state.type == SettingsViewState.Proxy.Type.Automatic,
        onContentVisibilityChanged = { if (it) bringContentIntoView?.invoke() },
        content = {
          run {
            // remember has no keys, so the field is seeded from state.configurationUrl only on
            // first composition. Later state changes do not overwrite what the user is typing.
            // Only changes to the text reach the view model; cursor or selection moves also
            // produce a new TextFieldValue, but they are not forwarded.
            var configurationUrl by remember { mutableStateOf(TextFieldValue(state.configurationUrl)) }
            Input(
              value = configurationUrl,
              onValueChange = {
                if (it.text != configurationUrl.text) viewModel.onConfigurationUrlChange(it.text)
                configurationUrl = it
              },
              modifier = Modifier.padding(bottom = 10.dp),
              enabled = state.enabled,
              label = i18n.tr("Configuration URL")
            )
          }
        },
      )

      // HTTP and SOCKS share the same address and port fields, so switching between them keeps
      // whatever is typed.
      FastFadeInOut(
        shown = state.type == SettingsViewState.Proxy.Type.HTTP || state.type == SettingsViewState.Proxy.Type.SOCKS,
        onContentVisibilityChanged = { if (it) bringContentIntoView?.invoke() },
        content = {
          Row(
            modifier = Modifier.padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
          ) {
            run {
              // Host and port use the same seed-once pattern as the URL field and forward only
              // text changes.
              var host by remember { mutableStateOf(TextFieldValue(state.host)) }
              Input(
                value = host,
                onValueChange = {
                  if (it.text != host.text) viewModel.onHostChange(it.text)
                  host = it
                },
                modifier = Modifier.weight(.75f),
                enabled = state.enabled,
                label = i18n.tr("Address")
              )
              // The weights .75, .05 and .2 add up to 1, so the address takes three quarters of
              // the row, the port a fifth and the gap the rest.
              Spacer(Modifier.weight(.05f))
              var port by remember { mutableStateOf(TextFieldValue(state.port)) }
              Input(
                value = port,
                onValueChange = {
                  if (it.text != port.text) viewModel.onPortChange(it.text)
                  port = it
                },
                modifier = Modifier.weight(.2f),
                enabled = state.enabled,
                label = i18n.tr("Port")
              )
            }
          }
        },
      )
    }

    // The username block and the password load exist only while state.username is non-null.
    state.username?.let { username ->
      FadeInOut(visible = state.type != SettingsViewState.Proxy.Type.Disabled) {
        ProxySettingsUsername(i18n, state, viewModel, username)
      }
      // The effect is keyed on Unit, so it starts when this block enters composition and is
      // cancelled if the block leaves. If username turns null within 500 ms, loadPasswordOnce is
      // not called on that pass.
      LaunchedEffect(Unit) {
        // Load the password once, 500 ms after the section is shown.
        delay(500)
        viewModel.loadPasswordOnce()
      }
    }

    // The error row stays visible for as long as hasConnectivityError is true.
    FadeInOut(visible = state.hasConnectivityError) {
      Row(
        Modifier.padding(top = 22.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        // The icon has a null content description; the text next to it carries the message.
        Icon(
          Icon.error,
          null,
          2.unit,
          tint = MaterialTheme.colors.error
        )
        Spacer(Modifier.width(6.dp))
        Text(
          i18n.tr("Cannot connect. Check if the settings are correct."),
          color = MaterialTheme.colors.error,
        )
      }
    }
  }
}
