/*
 * Picks which of three header-bar status views to show, and wraps each in FastFadeInOut so it
 * fades as its condition changes. All three conditions read the same check-for-updates state and
 * self-update info on each recomposition. Because State.value is read here, a change in check
 * status recomposes this content.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextStyle

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.manager.UpdateManager

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.animations.FastFadeInOut

internal class MainHeaderBarStatusContent(
  private val checkForUpdatesState: State<CheckingForUpdatesStatus>,
  private val selfUpdates: UpdateInfo,
  private val i18n: I18n,
  private val updateManager: UpdateManager,
  private val topAppBarTextStyle: TextStyle,
) {

  @Composable
  internal operator fun invoke() {
    // The checking text shows only for checks that were not started by the window being shown. For
    // example, running with reason WINDOW_SHOWN gives false, so opening the window does not flash
    // it.
    FastFadeInOut(
      checkForUpdatesState.value.running && checkForUpdatesState.value.reason != ModelUpdateReason.WINDOW_SHOWN,
      content = { MainHeaderBarCheckingText(i18n)(this) },
    )

    // While any check runs, this stays hidden even when a self-update is in progress, so the
    // checking and updating texts never show together.
    FastFadeInOut(
      !checkForUpdatesState.value.running && selfUpdates.updateRunning,
      content = { MainHeaderBarUpdatingText(i18n)(this) },
    )

    // A check triggered by showing the window does not hide the self-update offer
    FastFadeInOut(
      (!checkForUpdatesState.value.running || checkForUpdatesState.value.reason == ModelUpdateReason.WINDOW_SHOWN)
              && !selfUpdates.updateRunning
              && selfUpdates.updateAvailable,
      content = {
        MainHeaderBarSelfUpdateContent(
          updateManager = updateManager,
          topAppBarTextStyle = topAppBarTextStyle,
          i18n = i18n,
          selfUpdates = selfUpdates,
        )(this)
      },
    )
  }

}
