/*
 * Subscribes to the modal action finished event on the window's settings manager and moves the
 * navigator back each time it fires, returning the subscription.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope

import com.jetbrains.toolbox.Subscription

import com.jetbrains.toolbox.ui.navigation.NavigatorImpl

/**
 * Navigates back when the modal action is finished.
 */
private class ToolboxWindowCreate3_1_5(
    private val window: ToolboxWindow,
    private val navigator: NavigatorImpl,
) : (DisposableEffectScope) -> Subscription<Unit> {

  override fun invoke(scope: DisposableEffectScope): Subscription<Unit> {
    return window.settingsManager.onModalActionFinished {
      // Runs once per finished event, so each event goes back exactly one step.
      navigator.back()
    }
  }
}
