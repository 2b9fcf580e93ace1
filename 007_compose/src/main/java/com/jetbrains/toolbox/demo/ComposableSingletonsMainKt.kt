/*
 * Defines two composable lambdas: lambda2 renders a SnackbarHost for the given state and passes
 * lambda1, which draws each snackbar's data as a DismissableSnackbar.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import compose.components.snackbars.DismissableSnackbar

@JvmField
val lambda1: @Composable (SnackbarData) -> Unit = { it2: SnackbarData ->
  DismissableSnackbar(
    data = it2
  )
}

@JvmField
val lambda2: @Composable (SnackbarHostState) -> Unit = { it2: SnackbarHostState ->
  SnackbarHost(hostState = it2, snackbar = lambda1)
}
