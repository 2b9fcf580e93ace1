package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import androidx.compose.material.SnackbarResult as HostResult

/**
 * Shows a window's snackbars on its [SnackbarHostState], one at a time: the message is the joined header and body, the
 * one action button the joined action and dismiss labels. Pressing it is the primary action; a snackbar that times out
 * or is taken down ends with no action.
 */
class WindowSnackbarPresenter(private val hostState: SnackbarHostState) {
  private var shown: SnackbarInfo? = null

  suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult {
    shown = info
    try {
      val duration = when (info.duration) {
        InAppNotificationDuration.Short -> SnackbarDuration.Short
        InAppNotificationDuration.Long -> SnackbarDuration.Long
        InAppNotificationDuration.Indefinite -> SnackbarDuration.Indefinite
      }
      return when (hostState.showSnackbar(info.legacyMessage, info.legacyActionLabel, duration)) {
        HostResult.ActionPerformed -> SnackbarResult.PrimaryAction
        HostResult.Dismissed -> SnackbarResult.NoAction
      }
    } finally {
      if (shown == info) shown = null
    }
  }

  /** Takes [info] down if it is the snackbar on screen. */
  fun dismissSnackbar(info: SnackbarInfo) {
    if (shown == info) dismissCurrentSnackbar()
  }

  fun dismissCurrentSnackbar() {
    hostState.currentSnackbarData?.dismiss()
  }
}
