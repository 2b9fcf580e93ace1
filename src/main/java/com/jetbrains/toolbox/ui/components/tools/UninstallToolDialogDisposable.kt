/*
 * Compose disposal hook that calls release on the uninstall dialog view model when the effect
 * leaves composition.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.DisposableEffectResult
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel

class UninstallToolDialogDisposable(
  private val viewModel: UninstallToolDialogViewModel
) : DisposableEffectResult {

  override fun dispose() {
    viewModel.release()
  }
}
