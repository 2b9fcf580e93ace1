package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.snackbars.DismissableSnackbar

/**
 * Shows each snackbar of the toolbox snackbar host as a [DismissableSnackbar].
 */
internal val ComposableSingletonsToolboxUiKt1: @Composable (SnackbarData) -> Unit = { it: SnackbarData ->
  DismissableSnackbar(it)
}
