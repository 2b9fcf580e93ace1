/*
 * Click handler object that steps the shared selected index forward by one, capped at count - 1,
 * so 9 stays 9 for count 10.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

internal class KitchenSink41Increment(private val count: Int, private val selectedIndexState: MutableState<Int>) :
	() -> Unit {
	override fun invoke() {
		val selectedIndex = selectedIndex(selectedIndexState)
		setSelectedIndex(selectedIndexState, (selectedIndex + 1).coerceAtMost(count - 1))
	}
}
