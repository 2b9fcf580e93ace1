/*
 * Wraps ToolboxUi's content in a Material Scaffold tied to the given ScaffoldState, whose
 * snackbars appear in its snackbar host.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHost
import androidx.compose.runtime.Composable

internal class ToolboxWindowScaffoldContent(
    private val scaffoldState: ScaffoldState,
    private val toolboxUi: ToolboxUi,
) {
    /**
     * Operator invoke lets callers render an instance as content().
     */
    @Composable
    operator fun invoke() {
        Scaffold(
            scaffoldState = scaffoldState,
            snackbarHost = { SnackbarHost(it) },
        ) {
            toolboxUi.Content()
        }
    }
}
