/*
 * Renders the proxy settings form: a radio group of proxy types, a configuration URL field or host
 * and port fields, optional credentials, and a connection error line. Data flows one way from
 * SettingsViewState.Proxy into the widgets, and each edit is reported back through
 * SettingsViewModel.Proxy. Each text field keeps its own remembered TextFieldValue so the cursor
 * and selection survive recomposition. A field forwards a change to the view model only when its
 * text differs. The public ProxySettings overload collects the view model's state and draws
 * nothing while that state is null.
 */
package com.jetbrains.toolbox.ui.views.settings.components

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
import androidx.compose.animation.animateContentSize
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.error
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Wraps the form in a CollapsibleSection registered as highlightable under FormFields.Proxy; the
 * caller owns expansion through expanded and onHeaderClick.
 */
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
    Modifier.highlightable(FormFields.Proxy),
    expanded,
    onHeaderClick = onHeaderClick,
  ) {
    // Passes the section content's bringContentIntoView so that fields revealed by a type change
    // are scrolled into view.
    ProxySettings(state, model, bringContentIntoView = { bringContentIntoView() })
  }
}

/**
 * Standalone entry point without a collapsible header; it passes no bringContentIntoView, so newly
 * shown fields are not scrolled to.
 */
@Composable
fun ProxySettings(
  viewModel: SettingsViewModel.Proxy,
  paddings: PaddingValues = DefaultFieldPaddings,
  compactView: Boolean = false
) {
  viewModel.state.collectAsState().value?.let {
    ProxySettings(it, viewModel, paddings, compactView)
  }
}

@Composable
private fun ProxySettings(
  state: SettingsViewState.Proxy,
  viewModel: SettingsViewModel.Proxy,
  paddings: PaddingValues = DefaultFieldPaddings,
  compactView: Boolean = false,
  bringContentIntoView: (() -> Unit)? = null
) {
  val i18n = LocalI18n.current

  // Each side is resolved separately, so start and end padding follow the current layout
  // direction.
  Column(
    Modifier.padding(
      start = paddings.calculateStartPadding(LocalLayoutDirection.current),
      top = paddings.calculateTopPadding(),
      end = paddings.calculateEndPadding(LocalLayoutDirection.current),
      bottom = paddings.calculateBottomPadding()
    )
  ) {
    // Each available type becomes one radio item, and all items are enabled or disabled together
    // by state.enabled. Only the System item, and only when systemProxySettingsAvailable is set,
    // also gets a Configure link.
    RadioButtonGroup(state.availableTypes.map { type ->
      RadioItem(
        type,
        state.enabled,
        configure = {
          if (type == SettingsViewState.Proxy.Type.System && state.systemProxySettingsAvailable) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
              Text(type.localize(i18n))
              Spacer(Modifier.width(12.dp))
              Link(i18n.tr("Configure…"), action = viewModel::configureProxy)
            }
          }
          else {
            Text(type.localize(i18n))
          }
        },
      )
    },
                     state.type,
                     Modifier.padding(bottom = if (compactView) 0.dp else 14.dp),
                     onOptionSelect = viewModel::onProxyTypeChange)

    // Animates the box height as the URL panel and the host/port panel swap.
    Box(Modifier.animateContentSize(fastTween()), contentAlignment = Alignment.TopStart) {
      FastFadeInOut(state.type == SettingsViewState.Proxy.Type.Automatic,
                    onVisibilityChange = { isContentVisible -> if (isContentVisible) bringContentIntoView?.invoke() }) {
        // Remembered without a key, so it copies state.configurationUrl once when the panel enters
        // composition. Later state changes do not reach the field while it stays composed.
        var configurationUrl by remember { mutableStateOf(TextFieldValue(state.configurationUrl)) }
        // Compares the text, not the whole TextFieldValue. Moving the cursor in "a.pac" changes
        // only the selection, so the view model is not called.
        val onUrlChange = remember(viewModel) {
          { newUrl: TextFieldValue ->
            if (newUrl.text != configurationUrl.text) viewModel.onConfigurationUrlChange(newUrl.text)
            configurationUrl = newUrl
          }
        }

        Input(configurationUrl,
              onValueChange = onUrlChange,
              placeholder = i18n.tr("Configuration URL"),
              enabled = state.enabled)
      }
      FastFadeInOut(state.type in listOf(SettingsViewState.Proxy.Type.HTTP, SettingsViewState.Proxy.Type.SOCKS),
                    onVisibilityChange = { isContentVisible -> if (isContentVisible) bringContentIntoView?.invoke() }) {
        // For example, if MinWidth were 280dp, the address would get 210dp and the port 280 − 210
        // − 12 = 58dp, so the row matches one standard field width.
        val addressWidth = TextFieldDefaults.MinWidth * 3 / 4
        val gap = 12.dp
        val portWidth = TextFieldDefaults.MinWidth - addressWidth - gap
        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
          var host by remember { mutableStateOf(TextFieldValue(state.host)) }
          val onHostChange = remember(viewModel) {
            { value: TextFieldValue ->
              if (value.text != host.text) viewModel.onHostChange(value.text)
              host = value
            }
          }

          Input(host,
                onValueChange = onHostChange,
                enabled = state.enabled,
                modifier = Modifier.width(addressWidth),
                placeholder = i18n.tr("Address"))

          var port by remember { mutableStateOf(TextFieldValue(state.port)) }
          val onPortChange = remember(viewModel) {
            { value: TextFieldValue ->
              if (value.text != port.text) viewModel.onPortChange(value.text)
              port = value
            }
          }

          Input(port,
                onValueChange = onPortChange,
                enabled = state.enabled,
                modifier = Modifier.width(portWidth),
                placeholder = i18n.tr("Port"))
        }
      }
    }

    // Credentials appear only when the state carries a username, even an empty one, and the type
    // is not Disabled.
    state.username?.let { username ->
      FadeInOut(state.type != SettingsViewState.Proxy.Type.Disabled) {
        var userName by remember { mutableStateOf(TextFieldValue(username)) }
        // Starts as null, which keeps showSecret false and the secret field empty until a password
        // is typed or arrives from state.
        var password by remember { mutableStateOf<TextFieldValue?>(null) }
        val onUserNameChange = remember(viewModel) {
          { newUserName: TextFieldValue ->
            if (newUserName.text != userName.text) viewModel.onUsernameChange(newUserName.text)
            userName = newUserName
          }
        }
        val onPasswordChange = remember(viewModel) {
          { newPassword: TextFieldValue ->
            if (newPassword.text != password?.text) viewModel.onPasswordChange(newPassword.text)
            password = newPassword
          }
        }
        KeyWithSecretValue(
          onKeyValueChange = onUserNameChange,
          onSecretValueChange = onPasswordChange,
          key = userName,
          keyPlaceholder = i18n.tr("Username"),
          secret = password ?: TextFieldValue(""),
          secretPlaceholder = i18n.tr("Password"),
          keyError = null,
          secretError = null,
          showSecret = password != null,
          enabled = state.enabled,
          paddings = PaddingValues(0.dp, 0.dp)
        )
        // Re-runs when state.password changes. It copies the value in only when it differs from
        // the field, so echoes of the user's own typing do not reset the cursor. Receiving a value
        // also turns showSecret on.
        LaunchedEffect(state.password) { state.password?.let { if (it != password?.text) password = TextFieldValue(it) } }
      }
    }

    // Only a Failure status yields a message. Any other status, or a null message, hides the row.
    val connectivityError = (state.status as? SettingsViewState.Proxy.ConnectionStatus.Failure)?.message
    FadeInOut(connectivityError != null) {
      Row(Modifier.padding(top = 22.dp)) {
        Icon(Gateway.error, size = 2.unit, tint = CrystalPalette.Statuses.red.current)
        Spacer(Modifier.width(6.dp))
        // The empty fallback keeps the Text valid while the row fades out after the error clears.
        Text(connectivityError?.localize(i18n) ?: "", color = CrystalPalette.Statuses.red.current)
      }
    }
  }
}
