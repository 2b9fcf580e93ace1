/*
 * Renders the label for the automatic-update setting. The class is called like a composable
 * function, takes its text from the i18n catalogue and applies the caller's modifier. Its context
 * help depends on the lock state of the appearance state's setting.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import name.kropp.kotlinx.gettext.I18n

class AppearanceBehaviorSectionLabel(private val i18n: I18n, private val state: SettingsViewState.Appearance) {
  @Composable
  operator fun invoke(labelModifier: Modifier) {
    // The {{appName}} placeholder in the translated text is filled from args, here with a fixed
    // app name.
    org.jetbrains.crystal.TextWithContextHelp(
      text = i18n.tr(id = "Update {{appName}} automatically", args = arrayOf("appName" to "Toolbox App")),
      contextLearnMore = i18n.tr("More on the restricted status"),
      modifier = labelModifier,
      // Context help is only shown while the setting is locked
      showContextHelp = state.updateAppAutomatically.isLocked().takeIf { it }?.let {
        // takeIf turns an unlocked (false) state into null, so showContextHelp gets null rather
        // than this lambda.
        `ComposableSingletons$AppearanceBehaviorSectionKt`.`lambda-1`
      }
    )
  }
}
