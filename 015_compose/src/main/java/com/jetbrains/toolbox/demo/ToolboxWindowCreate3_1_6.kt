/*
 * Subscribes to settings changes and copies them into Compose state. The translator state is
 * reassigned only when the UI language differs between the old and new settings. The settings
 * state takes the new value on every change.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.i18n.i18n

import org.xnap.commons.i18n.I18n

/**
 * Updates the translator and the settings state when the settings change.
 */
private class ToolboxWindowCreate3_1_6(
    private val window: ToolboxWindow,
    private val uiTranslatorDelegate: MutableState<I18n>,
    private val settingsDelegate: MutableState<SelfSettings>,
) : (DisposableEffectScope) -> Subscription<Pair<SelfSettings, SelfSettings>> {

  override fun invoke(scope: DisposableEffectScope): Subscription<Pair<SelfSettings, SelfSettings>> {
    // Each event carries a pair of old and new settings, destructured here.
    return window.settingsManager.settingsChanged { (old, new) ->
      if (old.ui.language != new.ui.language) uiTranslatorDelegate.value = i18n
      // Set for every change, whether or not the language changed.
      settingsDelegate.value = new
    }
  }
}
