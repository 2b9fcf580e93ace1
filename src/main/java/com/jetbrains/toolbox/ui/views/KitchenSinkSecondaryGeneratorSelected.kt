/*
 * Handles a generator picked in the dialog by hiding the dialog, storing the converted pick and
 * clearing the primary-action flag.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.EventGenerator

internal class KitchenSinkSecondaryGeneratorSelected(
	private val dialogVisibleState: MutableState<Boolean>,
	private val generatorState: MutableState<FusEnums.UIGenerator>,
	private val primaryActionState: MutableState<Boolean>,
) : (EventGenerator) -> Unit {

	override fun invoke(it: EventGenerator) {
		dialogVisibleState.value = false
		generatorState.value = it.toFusUIGenerator()
		// This false is the only difference from KitchenSinkGeneratorSelected, which sets the flag
		// to true.
		primaryActionState.value = false
	}
}
