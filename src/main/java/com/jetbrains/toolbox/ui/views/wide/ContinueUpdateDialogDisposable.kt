/*
 * Returned from a Compose DisposableEffect so that the dialog view model is released when the
 * effect is disposed.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.DisposableEffectResult
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogViewModel

class ContinueUpdateDialogDisposable(private val dialogViewModel: ContinueUpdateDialogViewModel) : DisposableEffectResult {

	override fun dispose() {
		dialogViewModel.release()
	}

}
