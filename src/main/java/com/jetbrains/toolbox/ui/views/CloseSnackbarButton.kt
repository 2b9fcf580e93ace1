/*
 * Renders a button, preceded by a one-unit spacer, that closes the snackbar held in a shared
 * mutable state. Each click launches a coroutine in the given scope that passes that state's value
 * to the manager's closeSnackbar.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit

class CloseSnackbarButton(
  private val scope: CoroutineScope,
  private val snackbarManager: SnackbarManager,
  private val snackbarInfo: MutableState<SnackbarInfo?>,
) {
  @Composable
  fun AnimatedVisibilityScope.Content() {
    Row(
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.Start
    ) {
      Spacer(modifier = Modifier.width(1.unit))
      Button("Close snackbar") {
        scope.launch {
          // If the shared state is null when clicked, the non-null assertion throws inside the
          // launched coroutine rather than in the click handler.
          snackbarManager.closeSnackbar(snackbarInfo.value!!)
        }
      }
    }
  }
}
