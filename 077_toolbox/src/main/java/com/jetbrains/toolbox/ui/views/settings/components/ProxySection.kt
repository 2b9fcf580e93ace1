/*
 * Renders the collapsible Proxy settings section: it reads the settings flow, shows an Enabled
 * toggle and fades the proxy detail fields in or out as the enabled flag changes. On each
 * recomposition a stored DISABLED type is shown as SYSTEM. Toggling writes that shown type back,
 * together with the new flag, through updateProxy, and the UI then recomposes from the updated
 * flow.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.formField

import kotlinx.coroutines.flow.update

import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

@Composable
fun ProxySection(onClick: () -> Unit, columnModifier: Modifier = Modifier, expanded: Boolean = false) {
  val settingsManager = LocalSettingsManager.current
  val settings by settingsManager.settings.collectAsState()
  val osIntegration = LocalOsIntegration.current

  val i18n = LocalI18n.current

  // Labels are rebuilt through i18n on each recomposition, so they follow the current locale.
  val proxyTypeDescriptions = mapOf(
    ProxyType.SYSTEM to i18n.tr("Use system settings"),
    ProxyType.AUTOMATIC to i18n.tr("Automatic"),
    ProxyType.HTTP to i18n.tr("HTTP"),
    ProxyType.SOCKS to i18n.tr("SOCKS")
  )

  CollapsibleSection(
    title = i18n.tr("Proxy"),
    expanded = expanded,
    onClick = onClick
  ) {
    Column(columnModifier) {
      // When proxy is disabled set selected proxy type to 'System'.
      val proxyType = if (settings.proxy.type == ProxyType.DISABLED) ProxyType.SYSTEM else settings.proxy.type

      BooleanPreference(
        i18n.tr("Enabled"),
        settings.proxy.enabled,
        onChange = { newValue ->
          updateProxy(settingsManager, proxyType, newValue)
        },
        if (settings.proxy.enabled) Modifier else Modifier.formField(FormFields.Proxy),
        Modifier.testTag("proxyIsEnabledToggle")
      )


      FadeInOut(
        settings.proxy.enabled,
        enterTransition = defaultVerticalExpandTransition,
        exitTransition = defaultVerticalShrinkTransition,
        onTransitionFinished = {
          if (it) {
            bringContentIntoView()
          }
        }
      ) {
        // The detail fields also get the collapsible section's scope, the displayed type and the
        // labels.
        ProxyFields(settings, proxyType, proxyTypeDescriptions, settingsManager, this@CollapsibleSection, i18n, osIntegration)
      }
    }
  }
}

/**
 * Replaces type and enabled in one copy-based update; for example, stored DISABLED toggled on
 * becomes SYSTEM with enabled true, and toggled off also stores SYSTEM.
 */
private fun updateProxy(settingsManager: SettingsManager, proxyType: ProxyType, newValue: Boolean) {
  settingsManager.settings.update {
    it.copy(proxy = it.proxy.copy(type = proxyType, enabled = newValue))
  }
}
