/*
 * Does the same as the primary variant: it hides the dialog and stores the converted generator. It
 * sets the primary-action flag to false instead, so that flag tells the two choices apart.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.toFusUIGenerator

import org.jetbrains.crystal.EventGenerator

internal class KitchenSinkSecondaryGeneratorChosen(
    private val dialogVisibleState: MutableState<Boolean>,
    private val generatorState: MutableState<FusEnums.UIGenerator>,
    private val primaryActionState: MutableState<Boolean>
) : (EventGenerator) -> Unit {
    override fun invoke(it: EventGenerator) {
        dialogVisibleState.value = false
        generatorState.value = it.toFusUIGenerator()
        primaryActionState.value = false
    }
}
