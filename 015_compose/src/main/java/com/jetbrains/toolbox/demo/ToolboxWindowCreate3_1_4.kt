/*
 * Subscribes to modal action progress on the window's settings manager and opens a modal action
 * screen for each progress message, returning the subscription to the caller.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope

import com.jetbrains.toolbox.Subscription

import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * Opens the modal action screen for each modal action progress message.
 */
private class ToolboxWindowCreate3_1_4(
    private val window: ToolboxWindow,
    private val navigator: NavigatorImpl,
) : (DisposableEffectScope) -> Subscription<String> {

  override fun invoke(scope: DisposableEffectScope): Subscription<String> {
    // Each message builds a new ModalAction screen, so repeated messages navigate repeatedly.
    return window.settingsManager.onModalActionProgress { message ->
      navigator.navigate(Screen.ModalAction(message))
    }
  }
}
