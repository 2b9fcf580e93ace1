/*
 * Wraps the proxy configuration URL input in a Field so that it can serve as the content of an
 * animated-visibility block. The class implements the composable function type with an
 * AnimatedVisibilityScope receiver, so an instance can be passed wherever such a lambda is
 * expected.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.components.form.Field
import name.kropp.kotlinx.gettext.I18n

internal class ConfigurationUrlContent(private val i18n: I18n,
                                       private val settingsState: State<SelfSettings>,
                                       private val settingsManager: SettingsManager) : @Composable AnimatedVisibilityScope.() -> Unit {
  @Composable
  override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
    // The settings state and manager are passed on unchanged, so the inner content reads from the
    // same state that its edits update.
    Field(fieldContent = ConfigurationUrlFieldContent(i18n, settingsState, settingsManager))
  }
}
