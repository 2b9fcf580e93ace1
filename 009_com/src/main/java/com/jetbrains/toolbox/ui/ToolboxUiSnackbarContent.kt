/*
 * Draws each snackbar's data as a DismissableSnackbar, the content used by ToolboxUiSnackbarHost.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.snackbars.DismissableSnackbar

@Composable
fun ToolboxUiSnackbarContent(it: SnackbarData) = DismissableSnackbar(it)
