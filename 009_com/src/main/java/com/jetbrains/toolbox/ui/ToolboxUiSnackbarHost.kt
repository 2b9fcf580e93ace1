/*
 * Shows the snackbars queued in the given SnackbarHostState, drawing each one through
 * ToolboxUiSnackbarContent.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun ToolboxUiSnackbarHost(state: SnackbarHostState) {
    SnackbarHost(state) {
        ToolboxUiSnackbarContent(it)
    }
}
