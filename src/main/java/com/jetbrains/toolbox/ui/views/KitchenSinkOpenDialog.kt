/*
 * Opens the dialog by setting the shared visibility state to true.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkOpenDialog(
	private val dialogVisibleState: MutableState<Boolean>,
) : () -> Unit {

	override fun invoke() {
		dialogVisibleState.value = true
	}
}
