/*
 * Callback for a chosen event generator. It hides the dialog, stores the generator converted by
 * toFusUIGenerator, and sets the primary-action flag to true. All three states belong to the
 * caller.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.toFusUIGenerator

import org.jetbrains.crystal.EventGenerator

internal class KitchenSinkPrimaryGeneratorChosen(
    private val dialogVisibleState: MutableState<Boolean>,
    private val generatorState: MutableState<FusEnums.UIGenerator>,
    private val primaryActionState: MutableState<Boolean>
) : (EventGenerator) -> Unit {
    override fun invoke(it: EventGenerator) {
        dialogVisibleState.value = false
        generatorState.value = it.toFusUIGenerator()
        primaryActionState.value = true
    }
}
