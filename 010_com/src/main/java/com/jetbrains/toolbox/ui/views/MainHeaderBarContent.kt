/*
 * Chooses which of three fading header items to show, based on settings, self-update state and
 * update-check state. The three visibility conditions exclude each other, so at most one item is
 * visible at any time.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.animations.FastFadeInOut

/**
 * Fading items in the top header: the gateway item, and the "Checking for updates" and "Updating" loaders
 */
@Composable
fun MainHeaderBarContent(
  settings: State<SelfSettings>,
  selfUpdates: State<SelfUpdateViewState>,
  checkForUpdatesState: State<CheckingForUpdatesStatus>,
  i18n: I18n
) {
  // A check started with reason WINDOW_SHOWN does not hide this item, because no loader is shown
  // for such a check.
  FastFadeInOut(
    visible = settings.value.internal.gateway
      && !selfUpdates.value.updateRunning
      && (!checkForUpdatesState.value.running || checkForUpdatesState.value.reason == ModelUpdateReason.WINDOW_SHOWN),
    content = {
    }
  )

  // Checks triggered by WINDOW_SHOWN run silently, with no loader.
  FastFadeInOut(
    visible = checkForUpdatesState.value.running && checkForUpdatesState.value.reason != ModelUpdateReason.WINDOW_SHOWN,
    content = {
      CheckingForUpdatesLoader(i18n = i18n)
    }
  )

  // A running check takes precedence over an update. If both run, only the checking loader shows,
  // or nothing shows when the check reason is WINDOW_SHOWN.
  FastFadeInOut(
    visible = !checkForUpdatesState.value.running && selfUpdates.value.updateRunning,
    content = {
      UpdatingLoader(i18n)
    }
  )
}
