/*
 * Renders the proxy settings inside a collapsible section. The section has an on/off preference, a
 * radio group of proxy types, and panels for each type that fade in or out as the state changes.
 * Data flows one way: every shown value comes from the Proxy view state, and every edit goes back
 * to the Proxy view model through its callbacks. Text inputs keep their own remembered
 * TextFieldValue, so the caret and selection stay put when the screen recomposes. The credentials
 * block appears only when the state has a username. It asks the model for the password after a
 * short delay and copies the password into the field once it arrives.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.ChildFieldPaddings
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.formField
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.delay
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit

/**
 * The section is closed by default, and a null onHeaderClick is passed through to
 * CollapsibleSection as it is.
 */
@Composable
fun ProxySection(
  state: SettingsViewState.Proxy,
  model: SettingsViewModel.Proxy,
  onHeaderClick: (() -> Unit)? = {},
  expanded: Boolean = false
) {
  val i18n = LocalI18n.current
  CollapsibleSection(title = i18n.tr("Proxy"),
    isOpen = expanded,
    onHeaderClick = onHeaderClick,
  ) {
    Column {
      BooleanPreference(label = i18n.tr("Enabled"),
        value = state.enabled,
        onValueChanged = model::onEnabledChange,
        modifier = when {
          state.enabled -> Modifier
          else -> Modifier.formField(FormFields.Proxy)
        },
        toggleModifier = Modifier.testTag("proxyIsEnabledToggle")
      )
      // Everything below the toggle is shown only while proxy is enabled. When it becomes visible,
      // bringContentIntoView is called so the expanded content is scrolled into sight.
      FadeInOut(
        targetState = state.enabled,
        expandTransition = defaultVerticalExpandTransition,
        shrinkTransition = defaultVerticalShrinkTransition,
        onVisibilityChanged = { if (it) bringContentIntoView() },
      ) {
        Column {
          Field(
            modifier = when {
              state.enabled -> Modifier.formField(FormFields.Proxy)
              else -> Modifier
            },
            paddings = ChildFieldPaddings
          ) {
            RadioButtonGroup(
              items = state.availableTypes.map { type ->
                RadioItem(
                  value = type,
                  text = { Text(type.localize(i18n)) }
                )
              },
              value = state.type,
              onClick = model::onProxyTypeChange
            )
          }
          // At most one of the three panels below is visible, because each checks a different
          // value of state.type. animateContentSize smooths the height change when they swap.
          Box(modifier = Modifier.animateContentSize(fastTween())) {
            // The link needs both conditions. For example, type SYSTEM with
            // systemProxySettingsAvailable false shows no panel at all.
            FastFadeInOut(
              targetState = state.type == SettingsViewState.Proxy.Type.SYSTEM && state.systemProxySettingsAvailable,
              onVisibilityChanged = { if (it) bringContentIntoView() },
            ) {
              // The horizontal paddings are the default field paddings worked out for
              // left-to-right layout. Top and bottom are tightened to 2 and 1 units.
              Field(paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = 2.unit,
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = 1.unit
              )) {
                LinkButton(
                  text = i18n.tr("Configure system proxy settings…"),
                  onClick = model::openSystemProxySettings
                )
              }
            }
            FastFadeInOut(
              targetState = state.type == SettingsViewState.Proxy.Type.AUTOMATIC,
              onVisibilityChanged = { if (it) bringContentIntoView() },
            ) {
              Field {
                // remember reads state.configurationUrl only when the field first enters
                // composition. Later changes to the state value do not replace what the user is
                // editing.
                var configurationUrl by remember { mutableStateOf(TextFieldValue(state.configurationUrl)) }
                Input(
                  label = i18n.tr("Configuration URL"),
                  value = configurationUrl,
                  onValueChanged = {
                    if (it.text != configurationUrl.text) {
                      // The model is told only when the text actually changes. Moving the caret or
                      // selecting text updates the local value without calling the model.
                      model.onConfigurationUrlChange(it.text)
                    }
                    configurationUrl = it
                  }
                )
              }
            }
            FastFadeInOut(
              targetState = state.type == SettingsViewState.Proxy.Type.HTTP || state.type == SettingsViewState.Proxy.Type.SOCKS,
              onVisibilityChanged = { if (it) bringContentIntoView() },
            ) {
              Field {
                var host by remember { mutableStateOf(TextFieldValue(state.host)) }
                Input(
                  label = i18n.tr("Address"),
                  value = host,
                  modifier = Modifier.weight(0.75f),
                  onValueChanged = {
                    if (it.text != host.text) {
                      model.onHostChange(it.text)
                    }
                    host = it
                  }
                )
                // The weights give the address 0.75, this gap 0.05 and the port 0.2, which adds up
                // to the full row width of 1.0.
                Spacer(Modifier.weight(0.05f))
                // Like the address, the port is kept as text here. Any parsing or checking is left
                // to the model's onPortChange.
                var port by remember { mutableStateOf(TextFieldValue(state.port)) }
                Input(
                  label = i18n.tr("Port"),
                  value = port,
                  modifier = Modifier.weight(0.2f),
                  onValueChanged = {
                    if (it.text != port.text) {
                      model.onPortChange(it.text)
                    }
                    port = it
                  }
                )
              }
            }
          }
          // The credentials block exists only when username is not null. A null password starts
          // the password field out empty.
          state.username?.let { username ->
            var userName by remember { mutableStateOf(TextFieldValue(username)) }
            var password by remember { mutableStateOf(TextFieldValue(state.password.orEmpty())) }
            // This runs again each time state.password changes. It copies a loaded password only
            // while the field is still empty, so text the user has already typed is never
            // overwritten.
            LaunchedEffect(state.password) {
              val loaded = state.password
              if (loaded != null && password.text.isEmpty()) password = TextFieldValue(loaded)
            }
            val title = i18n.tr("Proxy credentials")
            val usernameLabel = i18n.tr("Username")
            val passwordLabel = i18n.tr("Password")
            // Unlike the link padding above, these paddings follow the current layout direction,
            // and the top padding is doubled.
            val paddings = PaddingValues(
              start = LocalLayoutDirection.current.let { DefaultFieldPaddings.calculateStartPadding(it) },
              top = DefaultFieldPaddings.calculateTopPadding() * 2,
              end = LocalLayoutDirection.current.let { DefaultFieldPaddings.calculateEndPadding(it) },
              bottom = DefaultFieldPaddings.calculateBottomPadding()
            )
            // isFocused becomes true once the state holds a password, that is, after the delayed
            // load below has produced one.
            KeyWithSecretValue(
              title = title,
              usernameLabel = usernameLabel,
              passwordLabel = passwordLabel,
              usernameValue = userName,
              passwordValue = password,
              onUsernameChange = {
                if (it.text != userName.text) {
                  model.onUsernameChange(it.text)
                }
                userName = it
              },
              onPasswordChange = {
                if (it.text != password.text) {
                  model.onPasswordChange(it.text)
                }
                password = it
              },
              isFocused = state.password != null,
              keyFieldPaddings = paddings,
            )
            // With the key Unit, this runs once each time the block enters composition. It waits
            // 500 ms and then asks the model to load the password. If the block leaves composition
            // before then, the coroutine is cancelled and no load is requested.
            LaunchedEffect(Unit) {
              delay(500)
              model.loadPasswordOnce()
            }
          }
        }
      }
    }
  }
}
