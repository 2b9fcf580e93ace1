/*
 * Handler object that writes any given index into the shared selection state, without clamping.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

internal class KitchenSink41SelectIndex(private val selectedIndexState: MutableState<Int>) : (Int) -> Unit {
	override fun invoke(index: Int) {
		setSelectedIndex(selectedIndexState, index)
	}
}
