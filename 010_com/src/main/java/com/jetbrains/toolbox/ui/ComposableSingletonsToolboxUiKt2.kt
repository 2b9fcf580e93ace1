package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable

/**
 * [SnackbarHost] that renders its snackbars with [ComposableSingletonsToolboxUiKt1].
 */
internal val ComposableSingletonsToolboxUiKt2: @Composable (SnackbarHostState) -> Unit = { it: SnackbarHostState ->
  SnackbarHost(it, snackbar = ComposableSingletonsToolboxUiKt1)
}
