/*
 * Builds the body of the proxy settings section: a proxy type field, then at most one of three
 * detail panels, then a password field. Panel visibility is read from the settings State inside
 * the lambda, so recomposition shows or hides panels as settings change. The password state starts
 * as null only when a user name exists. After the first composition, that null state triggers one
 * background load, and the password field is told whether loading has finished.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.ChildFieldPaddings
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.formField
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Returns a composable lambda instead of composing directly. proxyType is a plain value captured
 * here, so a new type takes effect only when the caller builds a new lambda.
 */
fun proxySectionContent(
  settings: State<SelfSettings>,
  proxyType: ProxyType,
  proxyTypeDescriptions: Map<ProxyType, String>,
  settingsManager: SettingsManager,
  collapsibleScope: CollapsibleColumnScope,
  i18n: I18n,
  osIntegration: OSIntegrationManager
): @Composable (AnimatedVisibilityScope.() -> Unit) = {
  Column {
    // The formField modifier is attached only while the proxy is enabled.
    Field(
      modifier = if (settings.value.proxy.enabled) Modifier.formField(formName = FormFields.Proxy) else Modifier,
      fieldPaddings = ChildFieldPaddings,
      content = proxyFieldContent(proxyType, proxyTypeDescriptions, settingsManager)
    )

    // For a given proxyType the three visibility conditions exclude each other, so at most one
    // panel shows, and animateContentSize smooths the height change when switching.
    Box(Modifier.animateContentSize(animationSpec = fastTween())) {
      // Scrolls the collapsible section so a newly shown panel is visible; hiding does nothing.
      FastFadeInOut(
        visible = settings.value.proxy.enabled == true && proxyType == ProxyType.SYSTEM,
        onVisibilityChange = {
          if (it) collapsibleScope.bringContentIntoView()
        },
        content = systemProxyContent(i18n, osIntegration)
      )
      FastFadeInOut(
        visible = settings.value.proxy.enabled == true && proxyType == ProxyType.AUTOMATIC,
        onVisibilityChange = {
          if (it) collapsibleScope.bringContentIntoView()
        },
        content = automaticProxyContent(i18n, settings, settingsManager)
      )
      FastFadeInOut(
        visible = settings.value.proxy.enabled == true && (proxyType == ProxyType.HTTP || proxyType == ProxyType.SOCKS),
        onVisibilityChange = {
          if (it) collapsibleScope.bringContentIntoView()
        },
        content = manualProxyContent(i18n, settings, settingsManager)
      )
    }

    // null means the password still has to be loaded; without a user name there is nothing to load
    val proxyPasswordState = remember { mutableStateOf<String?>(if (settings.value.proxy.auth.username.isEmpty()) "" else null) }
    // Recomputed on each recomposition, so it becomes true once the loader writes a non-null
    // value.
    val proxyPasswordIsLoaded = proxyPasswordState.value != null

    Field(
      fieldPaddings = DefaultFieldPaddings.let {
        // Keeps the default paddings but doubles the top, e.g. a top of 8.dp becomes 16.dp; start
        // and end are resolved for left-to-right.
        PaddingValues(
          start = it.calculateStartPadding(LayoutDirection.Ltr),
          top = 2 * it.calculateTopPadding(),
          end = it.calculateEndPadding(LayoutDirection.Ltr),
          bottom = it.calculateBottomPadding()
        )
      },
      labelContent = passwordLabelContent(i18n),
      content = passwordFieldContent(i18n, settings, settingsManager, proxyPasswordIsLoaded, proxyPasswordState)
    )

    // Keyed on Unit, so it runs once per entry into composition, using the loaded flag as it was
    // at that moment.
    LaunchedEffect(Unit) {
      if(!proxyPasswordIsLoaded) {
        // Reads the password off the main thread, in a child of the effect's scope that is
        // cancelled if the section leaves composition.
        launch(Dispatchers.IO) {
          loadProxyPassword(settingsManager, proxyPasswordState)
        }
      }
    }
  }
}
