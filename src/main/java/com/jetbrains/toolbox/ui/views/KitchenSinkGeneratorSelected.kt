/*
 * Handles a generator picked in the dialog by hiding the dialog and storing the pick, converted
 * with toFusUIGenerator, in shared state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.EventGenerator

internal class KitchenSinkGeneratorSelected(
	private val dialogVisibleState: MutableState<Boolean>,
	private val generatorState: MutableState<FusEnums.UIGenerator>,
	private val primaryActionState: MutableState<Boolean>,
) : (EventGenerator) -> Unit {

	override fun invoke(it: EventGenerator) {
		dialogVisibleState.value = false
		generatorState.value = it.toFusUIGenerator()
		// Setting this to true sets the primary-action flag; the secondary handler stores false
		// here.
		primaryActionState.value = true
	}
}
