package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult

/** A window's snackbar host: shows a snackbar until the user acts on it, or takes it down. */
class SnackbarEventsConsumer(
  private val show: suspend (SnackbarInfo) -> SnackbarResult,
  private val dismiss: (SnackbarInfo) -> Unit,
) {
  suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult = show(info)

  fun dismissSnackbar(info: SnackbarInfo) = dismiss(info)
}
