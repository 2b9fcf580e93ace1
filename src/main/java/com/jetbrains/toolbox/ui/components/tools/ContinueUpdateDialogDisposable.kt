/*
 * Compose disposal hook that calls release on the continue-update dialog view model when the
 * effect leaves composition.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.DisposableEffectResult
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogViewModel

class ContinueUpdateDialogDisposable(
  private val viewModel: ContinueUpdateDialogViewModel
) : DisposableEffectResult {

  override fun dispose() {
    viewModel.release()
  }
}
